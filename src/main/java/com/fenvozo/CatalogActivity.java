/*
 * Shows a catalog list that switches between regions, themes, ranked clips and a clip text search,
 * all read from one content provider by four cursor loaders. Each loader id selects the query in
 * onCreateLoader and the adapter in onLoadFinished and onLoaderReset. onCreate builds the adapters
 * and loaders. refreshView then picks which adapter the list shows: the search adapter in search
 * mode, otherwise the adapter for the tab held in tabCheckedId. For ranked and searched clips, the
 * loaded unique ids go to the API after a signup, and the returned region names are handed to the
 * clip adapter. Typing in the header search box restarts the search loader after a two second
 * pause, and the region and theme tabs may fetch a banner and slide it up until one has been
 * shown.
 */
package com.fenvozo;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.fenvozo.api.Api;
import com.fenvozo.api.ApiCallback;
import com.fenvozo.db.LocalData;
import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.db.adapters.ClipCursorAdapter;
import com.fenvozo.db.adapters.RegionOrThemeCursorAdapter;
import com.fenvozo.model.Session;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;
import com.fenvozo.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogActivity	extends BaseActivity {

    /**
     * Static, so the last banner answer is shared by every instance of this activity; checkAds is
     * the only place that writes and reads it.
     */
    private static JSONObject catalogObject;
	/**
	 * Loader ids, matched in all three loader callbacks; a new id needs a case in each of them,
	 * otherwise onCreateLoader returns null for it.
	 */
	private static final int LOADER_REGION 		= 0;
	private static final int LOADER_CATEGORY 	= 1;
	private static final int LOADER_BESTSELLER 	= 2;
	private static final int LOADER_CLIPS_SEARCH = 3;
	/**
	 * Bundle key that carries the typed search text from afterTextChanged to the
	 * LOADER_CLIPS_SEARCH case of onCreateLoader.
	 */
	private static final String BUNDLE_STRING_SEARCH = "SearchText";

	/**
	 * The pending delayed search restart, kept so the next keystroke can cancel it before posting
	 * its own.
	 */
	private Runnable 	currentRun;
	private Handler 	handler;
	
	/**
	 * Radio button id of the selected tab; showTabList switches on it, and the radio listener and
	 * onCreate set it.
	 */
	private int tabCheckedId;
	private AbsListView listView;

    /**
     * Used only to load the banner image into imageButtonBackground.
     */
    private AQuery aq;
    /**
     * Sliding panel that holds the banner; showTabList collapses it for the region tab and
     * checkAds expands it two seconds after a banner loads.
     */
    private SlidingUpPanelLayout layout;

    /**
     * Only logs; nothing in this class calls it.
     */
    public void onBannerClick() {
        ALog.d("onBannerClick()");
    }

	/**
	 * One adapter per loader, and the list shows one at a time; the bestseller and search adapters
	 * are ClipCursorAdapter instances, cast back later to set favorites and region names.
	 */
	private SimpleCursorAdapter regionAdapter;
	private SimpleCursorAdapter themeAdapter;
	private SimpleCursorAdapter bestsellerAdapter;
	private SimpleCursorAdapter clipsSearchAdapter;

	private RadioGroup radioGroupCatalog;
    private ImageButton imageButtonBackground;
    private ViewGroup layoutTabs;

 /* Loader Callbacks */
 
    LoaderManager.LoaderCallbacks<Cursor> loaderCallBacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		
		// Builds a CursorLoader for the given id; an id with no case leaves cursorLoader null and
		// returns null.
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			
			ALog.d(LoaderManager.LoaderCallbacks.class, "onCreateLoader() id = " + id);
			
		    CursorLoader cursorLoader = null;
		    
			// Every known id replaces this empty default before the loader is built.
			String[] projection = {};
			String   selection 	= null;
			String[] selectionArgs  = null;
			String   sortOrder 	= null;
			
			switch (id) {
				case LOADER_REGION 	: 
					// Get Regions
					projection = new String[]{ 
							"_id",
							"Z_ENT",
							"ZUNIQUEID",
							"ZIMGCLIPID",
							"ZTITLE_DE",
							"ZTITLE_EN",
							"ZTYPE" };
					
					// The type is bound as an argument, so the provider receives the value
					// separately from the selection text.
					selection 	   = "ZTYPE = ?";
					selectionArgs  = new String[] { "region" };
					
					// The two branches differ only in the sort column: German titles when
					// LocalData.isGerman() is true, English titles otherwise.
					if(LocalData.isGerman()){
						sortOrder = "ZTITLE_DE ASC";
						cursorLoader = new CursorLoader(CatalogActivity.this, ZsvitemContentProvider.CONTENT_URI, 
								projection, selection, selectionArgs, sortOrder);
					}
					else {
						sortOrder = "ZTITLE_EN ASC";
						cursorLoader = new CursorLoader(CatalogActivity.this, ZsvitemContentProvider.CONTENT_URI, 
								projection, selection, selectionArgs, sortOrder);
					}
					
					break;
					
				case LOADER_CATEGORY 	: 
					
					// Get Categories		
					projection = new String[]{ 
							"_id",
							"ZUNIQUEID",
							"ZIMGCLIPID",
							"ZTITLE_DE",
							"ZTITLE_EN" };
					
					// The filter values are written into the selection itself, so selectionArgs
					// stays null for this loader.
					selection 	   = "Z_ENT = 2 AND ZTYPE = 'theme'";
					selectionArgs  = null;
					
					if(LocalData.isGerman()){
						sortOrder = "ZTITLE_DE ASC"; 
						cursorLoader = new CursorLoader(CatalogActivity.this, ZsvitemContentProvider.CONTENT_URI, 
								projection, selection, selectionArgs, sortOrder);
					}
					else{
						sortOrder = "ZTITLE_EN ASC"; 
						cursorLoader = new CursorLoader(CatalogActivity.this, ZsvitemContentProvider.CONTENT_URI, 
								projection, selection, selectionArgs, sortOrder);
					}
					break;
					
				case LOADER_BESTSELLER 	: 
					

					// Get Bestseller
					projection = new String[]{ 
							"_id",
							"Z_ENT",
							"ZUNIQUEID",
							"ZIMGCLIPID",
							"ZTITLE",
							"ZDURATION" };
					
					selection 	   = null;
					selectionArgs  = null;

					// sortOrder is still null here, so rows arrive in whatever order the ranked
					// clips URI returns them.
					cursorLoader = new CursorLoader(CatalogActivity.this, ZsvitemContentProvider.CONTENT_URI_RANKED_CLIPS, 
							projection, selection, selectionArgs, sortOrder);
					
					break;
					
				case LOADER_CLIPS_SEARCH 	: 
					
					// Search Clips
					projection = new String[]{ 
							"_id",
							"Z_ENT",
							"ZUNIQUEID",
							"ZIMGCLIPID",
							"ZTITLE",
							"ZDURATION" };
					
					
					// The same text is bound twice, once for keywords and once for title, so a
					// clip matches if either column contains it.
					selection 	   = "Z_ENT = 3 AND ( ZKEYWORDS LIKE ? OR " + 
							"ZTITLE LIKE ? ) ";
					
					
					// initLoader passes null args, so the first load binds "%" to both
					// placeholders and lists clips with non-null keywords or title, unfiltered;
					// typing "berg" instead binds "%berg%" to both.
					if (args == null || args.getString(BUNDLE_STRING_SEARCH) == null)
					selectionArgs  = new String[] { "%", "%"};
					else 
					selectionArgs  = new String[] { "%" + args.getString(BUNDLE_STRING_SEARCH) + "%", "%" + args.getString(BUNDLE_STRING_SEARCH) + "%"};
					
					// LIMIT rides on the sort order string and caps the search at 25 rows once
					// that string ends the SQL query.
					sortOrder = "ZTITLE ASC LIMIT 25";
					
					cursorLoader = new CursorLoader(CatalogActivity.this, ZsvitemContentProvider.CONTENT_URI, 
							projection, selection, selectionArgs, sortOrder);
					
					break;
			}
	        return cursorLoader;
		}

		// Every cursor is swapped in directly; clip rows then get their region names fetched from
		// the API.
		@Override
		public void onLoadFinished(Loader<Cursor> loader, final Cursor c) {
			
			ALog.d(LoaderManager.LoaderCallbacks.class, "onLoadFinished()  id = " + loader.getId());
			// c is dereferenced here before the switch, so every case assumes a non-null cursor.
			ALog.d(CatalogActivity.this, "onLoadFinished() count = " + c.getCount());
			
			switch (loader.getId()) {
				// Region and theme rows need no server data, so they are only swapped in.
				case LOADER_REGION 	: regionAdapter.swapCursor(c);
									 break;

				case LOADER_CATEGORY 	: themeAdapter.swapCursor(c);
									 break;

				// A cursor delivered again (the activity recreated) is read from its first row.
				case LOADER_BESTSELLER 	: final ArrayList<String> query = new ArrayList<String>();

			         c.moveToPosition(-1);
    	        	 while (c.moveToNext()) {
    	        		 
    	 	            // replaceAll with \W+ drops every character that is not a letter, digit or
    	 	            // underscore, so "ab-12-cd" is sent as "ab12cd".
    	 	            String uuid = c.getString(c.getColumnIndex("ZUNIQUEID"));
    	 	            uuid = uuid.replaceAll("\\W+","");
    	 	            query.add(uuid);
    	 	        }

			         // The loader has closed the previous cursor, so the list takes the new one at
			         // once; the region names follow when signup and getMovieDetails succeed.
			         bestsellerAdapter.swapCursor(c);

			         // getMovieDetails needs the Session that signup returns, so it is called
			         // inside signup's result; both onError handlers are empty, so on failure the
			         // rows stay without region names.
			         Api.signup(	CatalogActivity.this,
			                 		FenvozoApp.instance.getLocalData().getAuthGmailAccount(),
			                 		new ApiCallback<Session>() {
			                        @Override
			                         public void onResult(Session result) {

			                            Api.getMovieDetails(CatalogActivity.this, result, query,  new ApiCallback<JSONObject>() {
			                                 @Override
			                                 public void onResult(JSONObject result) {

                                                 ALog.d("result " + result);

                                                 // A new map replaces the adapter's previous one
                                                 // instead of merging into it, so only the clips in
                                                 // this answer carry region names.
                                                 Map<String, String> regionClips = new HashMap<String, String>();

                                                 // Each key maps to the name of the first entry in
                                                 // its "region" array; a key whose value lacks that
                                                 // path is logged and skipped, and the remaining keys
                                                 // are still read.
                                                 for(Iterator<?> iter = result.keys(); iter.hasNext();) {

                                                     String key = (String)iter.next();

                                                     try {

                                                         regionClips.put(key, ((JSONObject) result.get(key)).getJSONArray("region").getJSONObject(0).getString("name"));

                                                     } catch (JSONException e) {
                                                         e.printStackTrace();
                                                     }

                                                 }

                                                 ((ClipCursorAdapter) bestsellerAdapter).regionClips = regionClips;
                                                 // Redraws the rows so the adapter can show the
                                                 // region names it has just received.
                                                 bestsellerAdapter.notifyDataSetChanged();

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



	         ALog.d("query " + query);

			        break;

				case LOADER_CLIPS_SEARCH 	:
                    // An empty result is swapped in so the list clears, and no API call is made
                    // for an empty id list.
                    if(c.getCount() == 0){
					    clipsSearchAdapter.swapCursor(c);
                        break;
                    }

                    // Collects ids the same way as the bestseller case, stripping non-word
                    // characters from each ZUNIQUEID.
                    final ArrayList<String> query2 = new ArrayList<String>();

                    c.moveToPosition(-1);
                    while (c.moveToNext()) {

                        String uuid = c.getString(c.getColumnIndex("ZUNIQUEID"));
                        uuid = uuid.replaceAll("\\W+","");
                        query2.add(uuid);
                    }

                    // The loader has closed the previous cursor, so the list takes the new one at
                    // once; the region names follow when the server answers.
                    clipsSearchAdapter.swapCursor(c);

                    Api.signup(	CatalogActivity.this,
                            FenvozoApp.instance.getLocalData().getAuthGmailAccount(),
                            new ApiCallback<Session>() {
                                @Override
                                public void onResult(Session result) {

                                    Api.getMovieDetails(CatalogActivity.this, result, query2,  new ApiCallback<JSONObject>() {
                                        @Override
                                        public void onResult(JSONObject result) {

                                            ALog.d("result " + result);

                                            // The answer to an earlier search, whose rows the list
                                            // no longer shows, is dropped.
                                            if (clipsSearchAdapter.getCursor() != c) return;

                                            Map<String, String> regionClips = new HashMap<String, String>();

                                            for(Iterator<?> iter = result.keys(); iter.hasNext();) {

                                                String key = (String)iter.next();

                                                try {

                                                    regionClips.put(key, ((JSONObject) result.get(key)).getJSONArray("region").getJSONObject(0).getString("name"));

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                            ((ClipCursorAdapter) clipsSearchAdapter).regionClips = regionClips;
                                            clipsSearchAdapter.notifyDataSetChanged();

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


                    break;
			}
		}

		// Swapping in null releases each adapter's reference to the cursor the loader is
		// resetting, so the list no longer reads from it.
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			ALog.d(LoaderManager.LoaderCallbacks.class, "onLoaderReset() id = " + loader.getId());
			
			switch (loader.getId()) {
				case LOADER_REGION 	  : regionAdapter.swapCursor(null);
									 break;

				case LOADER_CATEGORY  : themeAdapter.swapCursor(null);
									 break;

				case LOADER_BESTSELLER : bestsellerAdapter.swapCursor(null);
									 break;

				case LOADER_CLIPS_SEARCH : clipsSearchAdapter.swapCursor(null);
									 break;
			}
		}
	};


	  /* Activity Lifecycle */

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_catalog);

		  // Created on the thread running onCreate, so the delayed search restart runs on that
		  // same UI thread.
		  handler = new Handler();

		  getHeaderHolder().autoCompleteSearch.addTextChangedListener(new TextWatcher() {

			  public void onTextChanged(CharSequence s, int start, int before, int count) {  }

			  public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

			  public void afterTextChanged(final Editable s) {

				  // The hint shows only while the search box is empty.
				  if(s.toString().length() == 0){
					  getHeaderHolder().textViewSearchHint.setVisibility(View.VISIBLE);
				  }else{
					  getHeaderHolder().textViewSearchHint.setVisibility(View.INVISIBLE);
				  }


				  // Each keystroke captures its own bundle, so the runnable that finally runs
				  // carries the text as it was at that keystroke.
				  final Bundle bundle = new Bundle();
				  bundle.putString(BUNDLE_STRING_SEARCH, s.toString());

				  // Cancelling the previous runnable means typing "abc" quickly restarts the
				  // loader once, with "abc", two seconds after the last key.
				  handler.removeCallbacks(currentRun);
				  currentRun = new Runnable() {
					  @Override
					  public void run() {
						  // restartLoader drops the old search loader and queries with the new
						  // text; the result lands in clipsSearchAdapter, which the list shows
						  // only in search mode.
						  getLoaderManager().restartLoader(LOADER_CLIPS_SEARCH, bundle, loaderCallBacks);	
					  }
				  };
				  handler.postDelayed(currentRun, 2000);  // 2 sec. delay
			  }
		  });
	    
	    imageButtonBackground = (ImageButton)findViewById(R.id.img_bg);
	    
	    imageButtonBackground.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// A tap sends a down, maybe moves, and an up: the shop opens once, at the up.
				if (event.getAction() == MotionEvent.ACTION_UP)
					ViewUtils.startShopActivity(CatalogActivity.this);
				
				// Returning false leaves the touch event for other handlers of the button as well.
				return false;
			}
		});

        layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        layout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
        layout.setAnchorPoint(2.5f);
        // A panel height of 0 leaves nothing of the panel showing while it is collapsed.
        layout.setPanelHeight(0);

        View dragged = findViewById(R.id.toto);

        // Only dragging this view moves the panel.
        layout.setDragView(dragged);

        layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // The 0.2 threshold only decides whether a log line is written; no view changes
                // here.
                if(slideOffset < 0.2){

                    ALog.d("hide ");
                }

            }

            @Override
            public void onPanelExpanded(View panel) {
                ALog.d("show");

            }

            @Override
            public void onPanelCollapsed(View panel) {
                ALog.d("collapsed");

            }

            @Override
            public void onPanelAnchored(View panel) {
                ALog.d("Anchored");

            }
        });

		layoutTabs = (ViewGroup) findViewById(R.id.layoutCatalogTabs);

		// Favorites come from the preferences file "favorites" under the key "favorites", with an
		// empty set when nothing is stored; both clip adapters get this set.
		SharedPreferences prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE);
		Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());

	    // Listview Catalog
	    listView = (AbsListView) findViewById(R.id.listViewCatalog);



		regionAdapter = new RegionOrThemeCursorAdapter(this, R.layout.list_item );
		themeAdapter = new RegionOrThemeCursorAdapter(this, R.layout.list_item );

		bestsellerAdapter = new ClipCursorAdapter(this);
		((ClipCursorAdapter) bestsellerAdapter).favorites = favorites;
		clipsSearchAdapter = new ClipCursorAdapter(this);
		((ClipCursorAdapter) clipsSearchAdapter).favorites = favorites;

	    // The id passed in is the clicked row's id from the adapter's cursor, and it is forwarded
	    // as the intent extra; search mode is checked first, so it wins over any tab.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

		      @Override
		      public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {
	          // Read from the radio group at click time rather than from tabCheckedId.
	          int checkedId = radioGroupCatalog.getCheckedRadioButtonId(); 
	          
	          // Null when the row layout has no such view; the region_name extra is then left out.
	          TextView region = (TextView) view.findViewById(R.id.textViewListItemClipRegion);
	          
	          if(isSearchMode()){ // Selon la vue active donnée onClick
		          Intent intent = new Intent(CatalogActivity.this,ClipActivity.class);
		          intent.putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, id);
		          if(region != null){
		        	  intent.putExtra("region_name", region.getText());
		          }
		          CatalogActivity.this.startActivity(intent);
	          }else{ // Selon la vue active donnée onClick
		          switch (checkedId) {
	              // A region opens its clip list, a theme opens its region list, and a ranked clip
	              // opens the clip itself.
	              case R.id.radioCatalogRegion:
	                  Intent intent = new Intent(CatalogActivity.this,ClipListActivity.class);
	                  intent.putExtra(AConstants.INTENT_EXTRA_LONG_REGION_ID, id);

	                  if(region != null){
	                	  intent.putExtra("region_name", region.getText());
	                  }
	                  CatalogActivity.this.startActivity(intent);
	                  break;
	              case R.id.radioCatalogCategory:
	                  intent = new Intent(CatalogActivity.this,RegionListActivity.class);
	                  intent.putExtra(AConstants.INTENT_EXTRA_LONG_THEME_ID, id);
	                  if(region != null){
		                  intent.putExtra("region_name", region.getText());
	                  }
	                  CatalogActivity.this.startActivity(intent);
	                  break;
	              case R.id.radioCatalogBestseller:
	                  intent = new Intent(CatalogActivity.this,ClipActivity.class);
	                  intent.putExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, id);
	                  if(region != null){
		                  intent.putExtra("region_name", region.getText());
	                  }
	                  CatalogActivity.this.startActivity(intent);
	                  break;
	              default:
	                  break;
		          }
	          }
		      }
	    });
	    
	    /* Init Catalog Tabs */
	    initCatalogTabs();
	    
		// Init the Cursor Loaders (4)
		getLoaderManager().initLoader(LOADER_REGION, null, loaderCallBacks);
		getLoaderManager().initLoader(LOADER_CATEGORY, null, loaderCallBacks);
		getLoaderManager().initLoader(LOADER_BESTSELLER, null, loaderCallBacks);
		getLoaderManager().initLoader(LOADER_CLIPS_SEARCH, null, loaderCallBacks);

	    imageButtonBackground = (ImageButton)findViewById(R.id.img_bg);

        aq = new AQuery(this);

	    /* Select Region By Default */
	    listView.setAdapter(regionAdapter);
	    tabCheckedId = R.id.radioCatalogRegion; // Select the Region Tab By Default
	    
	    this.refreshView(); // Refresh the whole layout
	  }
	  
	  /**
	   * For id "2" both the preferences file and its key are "catalog_ban_2"; the flag is written
	   * only after a non-empty src arrives, so an error or empty answer lets the next call ask
	   * again.
	   */
	  public void checkAds(final String id){
           final String idBan = String.format("catalog_ban_%s", id);
          SharedPreferences prefs = getSharedPreferences(idBan, Context.MODE_PRIVATE);

          final boolean alreadyShowed = prefs.getBoolean(idBan, false);

          if (alreadyShowed == true)
                  return;

          Api.signup(CatalogActivity.this,
                                 FenvozoApp.instance.getLocalData().getAuthGmailAccount(),
                                 new ApiCallback<Session>() {
                         @Override
                         public void onResult(Session result) {

                             Api.getBanner(CatalogActivity.this, result, id, new ApiCallback<JSONObject>() {
                                  @Override
                                  public void onResult(JSONObject result) {

                                      catalogObject = result;

                                      try {

                                          // getString throws when "src" is missing, and the outer
                                          // catch then only logs.
                                          if(catalogObject.getString("src").length() > 0){



                                              try {

                                                  // AQuery loads the image from src with memory cache
                                                  // off, file cache on and a target width of 800.
                                                  aq.id(imageButtonBackground).image(catalogObject.getString("src"),false,true,800,0);
                                                  // commit writes the flag synchronously, before the
                                                  // image has finished loading, so this banner id is
                                                  // not requested again.
                                                  prefs.edit().putBoolean(idBan, true).commit();
                                                  // Expands the panel two seconds after the image
                                                  // request starts, whether or not the image has
                                                  // arrived by then.
                                                  Handler handler = new Handler();
                                                  handler.postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          layout.expandPane();

                                                      }
                                                  }, 2000);

                                              } catch (JSONException e) {
                                                  ALog.d("exception ");

                                              }

                                          }

                                      } catch (JSONException e) {

                                          ALog.d("exception ");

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
	  
	  /**
	   * Search mode takes precedence over the tabs: the tab bar is hidden and the search adapter
	   * is shown whichever tab is checked.
	   */
	  @Override
	  public void refreshView(){
		  
		// Show Catalog choice if not in search mode
		  if(this.isSearchMode()){

			// Hide Catalog choice if in search mode
			layoutTabs.setVisibility(View.GONE);
			
			listView.setAdapter(clipsSearchAdapter);
			
		}else{
			
			// Show Catalog choice if not in search mode
			layoutTabs.setVisibility(View.VISIBLE);
			
			this.showTabList();
		}
		  
	  }
	  
	  /* Refresh View (depending of Radio selection) */
	  private void showTabList(){
		  ALog.v(this, "showTabList()");


		  // Favorites are read again on every refresh, so the bestseller rows reflect changes
		  // saved elsewhere.
		  SharedPreferences prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE);
		  Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());

		  // Depends of the Radio buttons
			switch (tabCheckedId) {
						// Only the region tab collapses the panel; the theme tab checks banner "3"
						// and leaves the panel as it is; the bestseller tab fetches no banner.
						case R.id.radioCatalogRegion:
                            layout.collapsePane();
                            listView.setAdapter(regionAdapter);
                            checkAds("2");
			  				break;

							case R.id.radioCatalogCategory:
								listView.setAdapter(themeAdapter);
                                checkAds("3");
			  				break;

			                case R.id.radioCatalogBestseller:
                                ((ClipCursorAdapter) bestsellerAdapter).favorites = favorites;
			                    listView.setAdapter(bestsellerAdapter);
			                    break;
			}
		  
			// RefreshLayout + listview
			listView.invalidateViews();
	  }
	  
	  /* RadioGroup*/
	  
	  private void initCatalogTabs() {

	    radioGroupCatalog = (RadioGroup) findViewById(R.id.radioGroupCatalog);
	    // The listener is attached before check is called, so check runs refreshView whenever it
	    // changes the selection; for that reason onCreate calls this only after the adapters,
	    // list, tab layout and panel exist.
	    radioGroupCatalog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		      @Override
		      public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	  tabCheckedId = checkedId;
		    	  refreshView();
		      }
	    });
	    
	    radioGroupCatalog.requestFocus(); // Removes the focus from the Catalog Search
	    radioGroupCatalog.check(R.id.radioCatalogRegion); // Value by default
	  }

    @Override
    public void onResume() {
        // Only the bestseller adapter gets the reloaded favorites here; the search adapter keeps
        // the set it was given in onCreate.
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE);
        Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());
        ((ClipCursorAdapter) bestsellerAdapter).favorites = favorites;
        listView.invalidateViews();
    }
}
