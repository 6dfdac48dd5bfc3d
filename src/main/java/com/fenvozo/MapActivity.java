/*
 * Shows clips as pins on a Google map and groups them through a point quadtree whose drawn depth
 * follows the camera zoom. Setting up the map starts a CursorLoader over the clip rows.
 * initMapPins turns the rows into MapPin objects and a quadtree, and refreshSubNodes redraws the
 * markers; pinMarkers maps each drawn pin marker's id back to its pin. Clicking a group marker
 * zooms in. Opening a pin's info window loads its image and reloads the route polyline, and
 * clicking that window fetches movie details, signing up first when there is no session, then
 * opens ClipActivity. A search box geocodes typed places, and a LocationLogic search recentres the
 * map unless the camera was moved first.
 */
package com.fenvozo;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import at.jotschi.quadtree.AbstractNode;
import at.jotschi.quadtree.AbstractNodeElement;
import at.jotschi.quadtree.point.PointNode;
import at.jotschi.quadtree.point.PointNodeElement;
import at.jotschi.quadtree.point.PointQuadTree;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.fenvozo.api.Api;
import com.fenvozo.api.ApiCallback;
import com.fenvozo.db.LocalData;
import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.db.ZsvitemDB;
import com.fenvozo.model.Session;
import com.fenvozo.ui.map.LocationLogic;
import com.fenvozo.ui.shop.ShoppingState;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;
import com.fenvozo.utils.Dimension;
import com.fenvozo.utils.MapPin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocationLogic reports its fix through onGoodLocation. mMap stays null until setUpMapIfNeeded
 * gets the fragment's map, and the map listeners below are registered only on that map, so they
 * only run once it exists.
 */
public class MapActivity extends BaseActivity implements LocationLogic.LocationListener {

	/**
	 * Zoom that centerMap animates to. Above it the vintage mark is hidden, and the start-up
	 * centering counts as finished when the camera reports exactly this zoom; at this zoom the
	 * quadtree depth is (int) 6.5 - 5 = 1.
	 */
	private static final float MAP_ZOOM_DEFAULT = 6.5f;

	/**
	 * Point that both the start-up centering and the Switzerland button move to; initMapPins also
	 * queries the quadtree here for its log line.
	 */
	private static final LatLng MAP_CENTER = new LatLng(46.369059, 8.539099);

	private LocationLogic locationLogic;

	private GoogleMap mMap;
	/**
	 * Target read from the launching intent; -1 in either one means no target was sent.
	 */
	private double lat = -1, lng = -1;
	
	private AutoCompleteTextView autoCompletePlace;
	private ViewGroup layoutMapVintageMark;
	private ImageButton buttonSwitzerland;
	private ImageButton buttonUserLocation;
	/**
	 * Title from the intent extras. Clicking the info window of a marker with this same title
	 * finishes the activity instead of opening the clip.
	 */
	private String title;
	
	/**
	 * Ids for loaderCallBacks: one loader for all clip rows, one for the rows of the route whose
	 * number is passed under BUNDLE_INT_ROUTE.
	 */
	private static final int LOADER_ALL_CLIPS = 0;
	private static final int LOADER_ROUTE_CLIPS = 1;
	private static final String BUNDLE_INT_ROUTE = "route";
	/**
	 * Queries rows with Z_ENT 2 whose _id appears in z_2clips for one fixed z_3clips value, sorted
	 * by title, and only logs what it finds.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderRegionCallBacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			ALog.d(LoaderManager.LoaderCallbacks.class, "onCreateLoader() id = " + id);
			
			String[] projection = new String[] {
					"_id",
					"Z_ENT",
					"ZROUTE",
					"ZUNIQUEID",
					"ZIMGCLIPID",
					"ZTITLE",
					"ZDURATION",
					"ZTITLE_EN"
				  };
			
			String selectionClause = "Z_ENT = 2 AND _id IN (SELECT z_2categories FROM z_2clips WHERE z_3clips = 606)";

			ALog.d("==> query " + selectionClause);
			
			String[] selectionArgs = null;
			
			CursorLoader cursorLoader = new CursorLoader(MapActivity.this, ZsvitemContentProvider.CONTENT_URI, projection, selectionClause, selectionArgs, "ZTITLE ASC");
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
			ALog.d(LoaderManager.LoaderCallbacks.class, "REGION onLoadFinished()  id = " + loader.getId());
			ALog.d("==> found " + c.getCount());
			// Logs every column name once per row; no row values are read.
			while (c.moveToNext()) {
				for (String col : c.getColumnNames()) {
					ALog.d("columns" + col);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			ALog.d(LoaderManager.LoaderCallbacks.class, "onLoaderReset() id = " + loader.getId());
		}
	};

	/**
	 * Serves both clip loaders. onLoadFinished branches on the loader id, so the same instance
	 * works for initLoader and restartLoader.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallBacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			ALog.d(LoaderManager.LoaderCallbacks.class, "onCreateLoader() id = " + id);
			CursorLoader cursorLoader = null;
			if (id == LOADER_ALL_CLIPS) {
				String[] projection = ZsvitemDB.getAllColumnNames();
				String selectionClause = "Z_ENT = ?";
				String[] selectionArgs = new String[] { "3" }; // id clip = 3
				
				cursorLoader = new CursorLoader(MapActivity.this, ZsvitemContentProvider.CONTENT_URI, projection, selectionClause, selectionArgs, null);
			} else if (id == LOADER_ROUTE_CLIPS) {
				String[] projection = ZsvitemDB.getAllColumnNames();
				String selectionClause = "ZROUTE = ?";
				// The route arrives as an int and is passed as a string selection argument. args
				// must carry it; the only restartLoader call for this id supplies a bundle. Rows
				// come sorted by ZUNIQUEID, and the polyline follows that order.
				String[] selectionArgs = new String[] { args.getInt(BUNDLE_INT_ROUTE) + "" };
				cursorLoader = new CursorLoader(MapActivity.this, ZsvitemContentProvider.CONTENT_URI, projection, selectionClause, selectionArgs, "ZUNIQUEID ASC");
			}
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
			ALog.d(LoaderManager.LoaderCallbacks.class, "onLoadFinished()  count = " + c.getCount());

			// Pins and quadtree are rebuilt before the markers are redrawn. Before the first
			// camera change depth is still -1, which showPointNode treats like 0: each top-level
			// cell shows its pins or a single group marker.
			if (loader.getId() == LOADER_ALL_CLIPS) {
				ALog.d("====> all <====");
				initMapPins(c);
				refreshSubNodes();
				
			} else if (loader.getId() == LOADER_ROUTE_CLIPS) {
				cursorRouteClipsLoaded(c);	
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			ALog.d(LoaderManager.LoaderCallbacks.class, "onLoaderReset() id = " + loader.getId());
		}
	};
	
	/**
	 * Filter results for the search box. Filtering runs on the filter's worker thread, and
	 * publishResults swaps the new address list in on the main thread.
	 */
	protected class AdapterPlaceInfo extends BaseAdapter implements Filterable {

		ArrayList<Address> addressList = new ArrayList<Address>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already has its image views hidden; only a newly inflated row needs
			// them hidden.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item, parent, false);

				convertView.findViewById(R.id.imageViewListItem).setVisibility(View.GONE);
				convertView.findViewById(R.id.imageViewListItemArrow).setVisibility(View.GONE);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textViewListItemTitle);
			textView.setCompoundDrawables(null, null, null, null);
			// Html.fromHtml renders the first address line in bold, with the locality on the next
			// line.
			textView.setText(Html.fromHtml("<b>" + getItem(position).getAddressLine(0) + "</b><br>" + getItem(position).getLocality()));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Address getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {

				// getFilter builds a new filter, with its own Geocoder, on every call.
				private Geocoder geocoder = new Geocoder(getApplicationContext());

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					if (constraint != null) {

						// Look up matching places in Switzerland; a failed lookup finds none
						ArrayList<Address> places = new ArrayList<Address>();
						try {
							// Asks for at most 10 matches, with the country appended to the text:
							// typing "Bern" looks up "Bern , Switzerland".
							places = new ArrayList<Address>(geocoder.getFromLocationName(constraint.toString() + " , Switzerland", 10));
						} catch (Exception ex) {

						}
						// Now assign the values and count to the FilterResults
						// object
						filterResults.values = places;
						filterResults.count = places.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The list is replaced here, on the main thread that the list view reads it on.
					if (results != null && results.values != null)
						addressList = (ArrayList<Address>) results.values;
					// A null constraint leaves values null and count 0, so the old list is kept
					// and the adapter is invalidated.
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
			return filter;
		}
	}
	
	/**
	 * A marker found in pinMarkers returns false, which leaves the map's default handling: centre
	 * on the marker and open its info window. Any other marker is a group marker, so the camera
	 * centres on it, zooms in, and the click is consumed.
	 */
	private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker marker) {
		
			MapPin mapPin = pinMarkers.get(marker.getId());
			
			if (mapPin != null) {
				return false;
			}
			else {
				// group marker: zoom in
				mMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				// Zooms in by 0.8: from 7.5 to 8.3, for example, which raises depth from 2 to 3 in
				// the camera listener and redraws finer cells.
				mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + .8f));
				return true;				
			}
		}
	};
	
	/**
	 * Both branches end the same way. They take the first entry of the "region" array in the movie
	 * details and start ClipActivity with that region's name and the pin's id.
	 */
	private GoogleMap.OnInfoWindowClickListener infoWindowListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(final Marker marker) {

			final MapPin mapPin = pinMarkers.get(marker.getId());

			// a click on the marker of the opened title goes back

			if (title != null && title.equals(marker.getTitle()))
				MapActivity.this.finish();
			else {
						
			
				if (ShoppingState.session != null) {
					//if logged in 
					//query for the movie with the region an the mapPin
					Api.getMovieDetails(MapActivity.this, ShoppingState.session, mapPin.region, new ApiCallback<JSONObject>() {
	
						@Override
						public void onResult(JSONObject result) {
							try {
								//if we get the movie
								JSONArray regionArray = result.getJSONArray("region");
								// A missing "region" key or an empty array raises JSONException,
								// which is only printed, so nothing opens.
								JSONObject region = (JSONObject) regionArray.get(0);
								//sending data to clipactivity
								Intent intent = new Intent(MapActivity.this, ClipActivity.class);
								intent.putExtra("region_name", region.getString("name"));
								intent.putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, mapPin.id);
								startActivity(intent);
								
		
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
	
						@Override
						public void onError(int code, String message) {
							
						}
				});
				}
				else {
					//if not logged in sign up first, then get the movie
	
					Api.signup(MapActivity.this, FenvozoApp.instance.getLocalData().getAuthGmailAccount(), new ApiCallback<Session>() {
	
						@Override
						public void onResult(final Session result) {
							// The session returned by signup is used for this single details
							// request.
							Api.getMovieDetails(MapActivity.this, result, mapPin.region, new ApiCallback<JSONObject>() {
	
								@Override
								public void onResult(JSONObject result) {
									try {
										JSONArray regionArray = result.getJSONArray("region");
										JSONObject region = (JSONObject) regionArray.get(0);
										
										Intent intent = new Intent(MapActivity.this, ClipActivity.class);
										intent.putExtra("region_name", region.getString("name"));
										intent.putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, mapPin.id);
										startActivity(intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
	
								@Override
								public void onError(int code, String message) {
									
								}
							});
	
						}
	
						@Override
						public void onError(int code, String message) {
							
						}
					});
	
				}
	
			}
		}
	};	
	
	private LatLngBounds bounds;
	/**
	 * Pins from the latest all-clips load; initMapPins clears and refills this list.
	 */
	private ArrayList<MapPin> mapPins;
	/**
	 * Built in initMapPins. It stays null until the first load, and until then refreshSubNodes
	 * does nothing.
	 */
	private PointQuadTree<MapPin> pqTree;
	/**
	 * Smallest and largest pin coordinates found in the last load; they size the quadtree.
	 */
	private double minLat;
	private double maxLat;
	private double minLng;
	private double maxLng;
	/**
	 * Maps marker id to pin, for pin markers only. Group markers are never added, which is how the
	 * click listener and the info window code tell the two apart. Cleared together with the map in
	 * refreshSubNodes.
	 */
	private HashMap<String, MapPin> pinMarkers = new HashMap<String, MapPin>();
	private ArrayList<String> groupMarkerIds = new ArrayList<String>();
	/**
	 * The single route line. A new route load removes it before drawing the next one.
	 */
	private Polyline routePolyline;
	
	/**
	 * Number of quadtree levels below the top to descend before drawing. It is 1 to 8 once the
	 * camera has moved, and -1 before that.
	 */
	private int depth = -1;

	/** True from setUpMap until the camera has reached the initial zoom. */
	private boolean centeringOnStart;

	private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			ALog.d(MapActivity.this, "onCameraChange() " + cameraPosition.target.latitude + ", " + cameraPosition.target.longitude + " zoom = " + cameraPosition.zoom);
			
			// Any camera move, including a pan by the user, cancels the pending location search,
			// so a late fix cannot pull the camera away from where the user went. The moves of the
			// initial centering, which a map reports after the search has started, do not.
			if (centeringOnStart)
				centeringOnStart = cameraPosition.zoom != MAP_ZOOM_DEFAULT;
			else
				locationLogic.cancelLocationRequest();
			
			VisibleRegion region = mMap.getProjection().getVisibleRegion();
			ALog.d(MapActivity.this, "onCameraChange() region:"+ region.farLeft + ", " + region.nearRight);
			
			//enable or disable the vintagemarkview on the map
			if (cameraPosition.zoom > MAP_ZOOM_DEFAULT) {
				layoutMapVintageMark.setVisibility(View.GONE);
			}
			else {
				layoutMapVintageMark.setVisibility(View.VISIBLE);
			}
			
			// Depth is the zoom truncated, minus 5, then clamped: zoom 6.5 gives 1, 10.9 gives 5,
			// and 16 gives 11, which becomes 8.
			int newDepth = (int) cameraPosition.zoom - 5;
			
			if (newDepth < 1)
				newDepth = 1;
			else if (newDepth > 8)
				newDepth = 8;
			
			// Markers are redrawn only when the depth changes, not on every pan.
			if (depth != newDepth) {					
				depth = newDepth;
				
				
				refreshSubNodes();
			}
		}
	};
	
	/**
	 * LocationLogic is created before refreshView because refreshView can reach setUpMap, and
	 * setUpMap calls obtainGoodLocation on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		mapPins = new ArrayList<MapPin>();
		
		autoCompletePlace = getHeaderHolder().autoCompleteSearch;
		autoCompletePlace.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (s.toString().length() == 0) 
					getHeaderHolder().textViewSearchHint.setVisibility(View.VISIBLE);
				
				else
					getHeaderHolder().textViewSearchHint.setVisibility(View.INVISIBLE);
			}
		});
		// Geocoding starts only after three characters have been typed.
		autoCompletePlace.setThreshold(3);
		autoCompletePlace.setAdapter(new AdapterPlaceInfo());
		autoCompletePlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Clears the box and hides the keyboard, then jumps to the chosen address and
				// animates to zoom 12.
				autoCompletePlace.setText("");
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(autoCompletePlace.getWindowToken(), 0);
				// On selecting a place , this method gets triggered
				Address address = (Address) adapterView.getItemAtPosition(position);
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(address.getLatitude(), address.getLongitude())));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(12));
			}
		});	
		
		
		
		layoutMapVintageMark = (ViewGroup) findViewById(R.id.layoutMapVintageMark);
		
		buttonSwitzerland = (ImageButton) findViewById(R.id.imageButtonMapSwitzerland);
		buttonSwitzerland.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				centerMap(MAP_CENTER);
			}
		});
		
		buttonUserLocation = (ImageButton) findViewById(R.id.imageButtonMapUserLocation);
		
		
		buttonUserLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Reads the map's own location layer, enabled in setUpMap. With no fix yet, the
				// click does nothing.
				Location location = mMap.getMyLocation();
			      if (location != null) {
			                 LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
			                      CameraPosition.Builder builder = new CameraPosition.Builder();
			                      builder.zoom(16f);
			                      builder.target(myLocation);
			                      mMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
			                 }
			}
		});
		
		//lat/lng = my location
		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationLogic = new LocationLogic(lm, MapActivity.this);
		
		refreshView();
	}
	
	
	/**
	 * Reads an optional target and title from the launching intent. Without extras the map is set
	 * up later by onResume.
	 */
	@Override
	public void refreshView() {
		
		//lat/lng for specific targeted zoom onto our location
		
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			
			lat = extras.getDouble(AConstants.INTENT_EXTRA_DOUBLE_LAT, -1);
			lng = extras.getDouble(AConstants.INTENT_EXTRA_DOUBLE_LNG, -1);
			title = extras.getString("ZTITLE", "");

			setUpMapIfNeeded();
			ALog.d("lat " + lat + "&" + lng);
			
			// The extras default to -1 when no coordinates were sent.
			if (lat != -1 && lng != -1) {
				
				Handler handler = new Handler();
				final Runnable currentRun = new Runnable() {
					public void run() {
						centerAndZoomMap(new LatLng(lat, lng), 18f);
					}
				};
				// The target zoom is posted one second later, after setUpMap has already started
				// the start-up centering.
				handler.postDelayed(currentRun, 1000);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		ALog.d(this, "onNewIntent()");
		
		// Missing coordinates default to 0 here, and a target is used only when both are above 0;
		// the title is left as it was.
		final double lat = intent.getDoubleExtra(AConstants.INTENT_EXTRA_DOUBLE_LAT, 0);
		final double lng = intent.getDoubleExtra(AConstants.INTENT_EXTRA_DOUBLE_LNG, 0);

		setUpMapIfNeeded();
		
		ALog.d("lat "+lat + "&" + lng);
		
		if (lat > 0 && lng > 0) {
			
			Handler handler = new Handler();
			final Runnable currentRun = new Runnable() {
				public void run() {
					centerAndZoomMap(new LatLng(lat, lng), 18f);
				}
			};
			handler.postDelayed(currentRun, 1000);
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		
		
	
	}

	/**
	 * Checks if the map is already instantiated, otherwise instantiate the map
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to see that the map has not already been instantiated.
		if (mMap == null) {
			// If getMap returns null, mMap stays null and the next onResume or new intent tries
			// again.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	/**
	 * Configures the map, registers the listeners, centers the camera and starts loading the clips.
	 * <p>
	 * This should only be called once and when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {
		
		
		
		
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		
		
		//declaration of callback functions
		
		
		//triggered after user stops the map
		mMap.setOnCameraChangeListener(cameraChangeListener);
		
		//trigger for onclick reaction to info windows over markers
		mMap.setOnInfoWindowClickListener(infoWindowListener);
		
		//customize the information window over the marker
		mMap.setInfoWindowAdapter(infoWindowAdapter);
		
		//definition of how the map reacts on markerclick
		mMap.setOnMarkerClickListener(markerClickListener);
		
		// Raised before centerMap, so the camera changes caused by this centering do not cancel
		// the location search started next.
		centeringOnStart = true;
		centerMap(MAP_CENTER);
		
		locationLogic.obtainGoodLocation();

		// initLoader reuses an existing loader, so when the activity is recreated onLoadFinished
		// may deliver the same cursor again.
		getLoaderManager().initLoader(LOADER_ALL_CLIPS, null, loaderCallBacks);
		
	}

	
	@Override
	public void onGoodLocation(Location location) {
		// Zoom 10 corresponds to quadtree depth 5.
		centerAndZoomMap(new LatLng(location.getLatitude(), location.getLongitude()), 10f);
	}
	
	
	//functions to center the map in a specific position
	private void centerMap(LatLng latLng) {
		// Jumps to the target, then animates the zoom; centerAndZoomMap does the same with any
		// zoom.
		CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(MAP_ZOOM_DEFAULT);
		mMap.moveCamera(center);
		mMap.animateCamera(zoom);
	}
	private void centerAndZoomMap(LatLng latLng, float zoomValue) {
		CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomValue);
		mMap.moveCamera(center);
		mMap.animateCamera(zoom);
	}
	
	/**
	 * Draws one line through the route's clips in cursor order, in a fixed opaque colour, 5 wide.
	 * An empty cursor still adds a line, with no points.
	 */
	private void cursorRouteClipsLoaded(Cursor c) {
		if (routePolyline != null) {
			routePolyline.remove();
			routePolyline = null;			
		}
		
		final PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.argb(255, 0, 118, 163));

		// The loader owns the cursor and may deliver it again: read from the first row, leave it open.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			
			double lat = c.getDouble(c.getColumnIndex("ZLATITUDE"));
			double lng = c.getDouble(c.getColumnIndex("ZLONGITUDE"));
			polylineOptions.add(new LatLng(lat, lng));
		}
		routePolyline = mMap.addPolyline(polylineOptions);
		routePolyline.setWidth(5);
	}
		

	/**
	 * Rebuilds mapPins from the cursor while tracking the pins' extent, then builds a quadtree
	 * over that extent with one unit of padding on each side and inserts every pin.
	 */
	private void initMapPins(Cursor c) {
		
		ALog.d(MapActivity.this, "initMapPins()");
		
		mapPins.clear();
		
		
		minLat = 180;
		maxLat = 0;
		minLng = 180;
		maxLng = 0;
		
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		// A cursor delivered again (the activity recreated) is read from its first row.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			
			//instantiate mapPin for each clip
			MapPin pin = new MapPin();
			//setting id
			pin.id = c.getLong(c.getColumnIndex("_id"));
			//setting location
			pin.lat = c.getDouble(c.getColumnIndex("ZLATITUDE"));
			pin.lng = c.getDouble(c.getColumnIndex("ZLONGITUDE"));
			pin.title = c.getString(c.getColumnIndex("ZTITLE"));
			pin.route = c.getInt(c.getColumnIndex("ZROUTE"));
			
			final String imageId = c.getString(c.getColumnIndex("ZUNIQUEID"));
			pin.imageUrl = String.format(AConstants.URL_CLIPS_IMAGE_SMALL, imageId); 
			
			// Any id starting with "hd", in any letter case, marks the pin HD, which selects its
			// icon.
			pin.isHD = imageId.toLowerCase().startsWith("hd");
			

			if (LocalData.isGerman()){
				pin.region = imageId;
			}
			else {
				pin.region = imageId;
			}
			
			
			builder.include(new LatLng(pin.lat, pin.lng));
			mapPins.add(pin);
			
			
			if (pin.lat < minLat)
				minLat = pin.lat;
			if (pin.lat > maxLat)
				maxLat = pin.lat;
			
			if (pin.lng < minLng)
				minLng = pin.lng;
			if (pin.lng > maxLng)
				maxLng = pin.lng;
		}
		
		
		// Example: if toInt gives 100 and 130 for the smallest and largest longitude, the tree
		// starts at 99 and is 32 wide, so both extremes lie inside it.
		Point startCoordinates = new Point(Dimension.toInt(minLng) - 1, Dimension.toInt(minLat) - 1);
		Dimension size = new Dimension(Dimension.toInt(maxLng - minLng) + 2, Dimension.toInt(maxLat - minLat) + 2);
		pqTree = new PointQuadTree<MapPin>(startCoordinates, size, 8, 4);
		
		for (MapPin mp : mapPins) {
			
			// Inserted with the same conversion used for the bounds, so every pin falls inside the
			// tree.
			pqTree.insert(Dimension.toInt(mp.lng), Dimension.toInt(mp.lat), mp);
			
		}

		//Elements at the map center, logged for debugging
		Vector<AbstractNodeElement<MapPin>> elements = pqTree.getElements(new Point(Dimension.toInt(MAP_CENTER.longitude), Dimension.toInt(MAP_CENTER.latitude)));
		ALog.d(MapActivity.this, "elements.size() = " + elements.size());

	}

	/**
	 * mMap.clear also removes the route polyline and any open info window, along with every
	 * marker.
	 */
	private void refreshSubNodes() {
		
		if (pqTree != null) {
			
			PointNode<MapPin> rootNode = pqTree.getRootNode();
			ALog.d("showSubNodes() depth = " + depth);
			mMap.clear();
			pinMarkers.clear();
			showSubNodes(rootNode.getSubNodes(), depth);
		}
		
	}
	
	/**
	 * Visits the four cells in a fixed order and skips any that are absent.
	 */
	private void showSubNodes(Map<AbstractNode.Cell, PointNode<MapPin>> subnodes, int depth) {
		PointNode<MapPin> topLeftNode = subnodes.get(AbstractNode.Cell.TOP_LEFT);
		if (topLeftNode != null)
			showPointNode(topLeftNode, depth);
		
		PointNode<MapPin> topRightNode = subnodes.get(AbstractNode.Cell.TOP_RIGHT);
		if (topRightNode != null)
			showPointNode(topRightNode, depth);
		
		PointNode<MapPin> bottomLeftNode = subnodes.get(AbstractNode.Cell.BOTTOM_LEFT);
		if (bottomLeftNode != null)
			showPointNode(bottomLeftNode, depth);
		
		PointNode<MapPin> bottomRightNode = subnodes.get(AbstractNode.Cell.BOTTOM_RIGHT);
		if (bottomRightNode != null)
			showPointNode(bottomRightNode, depth);
	}
	
	/**
	 * A node that holds pins draws one marker per pin. An empty node descends while depth is above
	 * 0; at depth 0 it draws one group marker if it has children. With depth 1, an empty top-level
	 * cell shows its children's pins, or a group marker for each empty child that has children of
	 * its own.
	 */
	private void showPointNode(PointNode<MapPin> pointNode, int depth) {
		Vector<PointNodeElement<MapPin>> elements = pointNode.getElements();
		
		if (elements.size() == 0) {
			if (depth > 0) {
				
				showSubNodes(pointNode.getSubNodes(), depth - 1);
			} else {		
				if (pointNode.getSubNodes().size() > 0 ){
					
					// A group marker gets no title and is not added to pinMarkers.
					mMap.addMarker(new MarkerOptions().position(pointNode.getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_tree_group)));
				}
			}
		} else {
			for (int i = 0; i < elements.size(); i++) {
				
				PointNodeElement<MapPin> nodeElement = elements.get(i);
				
				MapPin mapPin = nodeElement.getElement();
				Marker marker;
				if (mapPin.isHD) {
					marker = mMap.addMarker(new MarkerOptions().position(new LatLng(mapPin.lat, mapPin.lng)).title(mapPin.title).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_hd)));
				} else {
					marker = mMap.addMarker(new MarkerOptions().position(new LatLng(mapPin.lat, mapPin.lng)).title(mapPin.title).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_vintage)));
				}
				
				// Registering the marker id lets the click listener, info window adapter and info
				// window click handler find this pin.
				pinMarkers.put(marker.getId(), mapPin);
			}
		}
	}
	

	/**
	 * getInfoWindow returns null, so the map keeps its default frame and fills it with
	 * getInfoContents.
	 */
	private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

		private HashMap<String, Bitmap> bitmapHash = new HashMap<String, Bitmap>();
		// markerId names the marker whose image is loading and markerBitmap holds the loaded
		// image; both are reset once the image is shown.
		private Bitmap markerBitmap;
		private String markerId;

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
		
		@Override
		public View getInfoContents(final Marker marker) {
			
			final MapPin mapPin = pinMarkers.get(marker.getId());
			
			View view = null;
			
			if (mapPin != null) {
				ALog.d(this, "getInfoContents()");
				view = LayoutInflater.from(MapActivity.this).inflate(R.layout.map_info_window, null);

				ImageView imageView = (ImageView) view.findViewById(R.id.imageViewMapInfoWindow);
				TextView textView = (TextView) view.findViewById(R.id.textViewMapInfoWindow);
				textView.setText(mapPin.title);
				
				// first call loads the image and reopens the window, the second call shows it; another
				// pin opened meanwhile starts its own load
				if (markerId == null || !markerId.equals(marker.getId())) {
					// Trace for marker m: the first call sets markerId to m and starts the load.
					// The callback stores the bitmap and calls showInfoWindow, which calls this
					// method again with markerId equal to m, so the else branch shows the image
					// and resets the fields. Opening m later starts a new load.
					markerId = marker.getId();
					AQuery aq = new AQuery(MapActivity.this);
					aq.id(imageView).image(mapPin.imageUrl, true, true, 0, 0, new BitmapAjaxCallback() {

						@Override
						public void callback(String url, ImageView iv, 
								Bitmap bm, AjaxStatus status) {
							ALog.d(this, "callback()");
							// a pin opened since then, its image still loading, keeps its window
							if (markerId != null && !markerId.equals(marker.getId())) return;
							markerBitmap = bm;  
							marker.showInfoWindow();
						}
					});
					
					Bundle bundle = new Bundle();
					bundle.putInt(BUNDLE_INT_ROUTE, mapPin.route);
					// Opening a pin also redraws its route; restartLoader replaces any earlier
					// route query.
					getLoaderManager().restartLoader(LOADER_ROUTE_CLIPS, bundle, loaderCallBacks);
					
				} else {
					imageView.setImageBitmap(markerBitmap);
					markerId = null;
					markerBitmap = null;
				}
			} else {
				ALog.d(this, "getInfoContents() mapPin = NULL");
			}
			
			
			
			// Null for markers that are not pins, which leaves the map's default contents.
			return view;
			
		}
	};
	
	
}
