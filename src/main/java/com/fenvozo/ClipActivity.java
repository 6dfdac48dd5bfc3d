/*
 * Shows one clip from a local content provider, plays its video, and lets the user step through
 * the other clips of the same route. onCreate reads the clip by id, then starts a loader that
 * fetches every row with that route. The loader result fills the route list and refreshes the
 * view; the next and previous listeners move selectedClip inside that list and reload its
 * overlays. The favorites and downloads string sets live in one preferences file and are always
 * written back together. Download, subscription and banner actions go through Api calls whose
 * callbacks update ShoppingState and the UI.
 */
package com.fenvozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.fenvozo.api.Api;
import com.fenvozo.api.ApiCallback;
import com.fenvozo.db.LocalData;
import com.fenvozo.db.ZsvitemContentProvider;
import com.fenvozo.db.ZsvitemDB;
import com.fenvozo.model.Article;
import com.fenvozo.model.Category;
import com.fenvozo.model.Session;
import com.fenvozo.ui.shop.ArticleDetailActivity;
import com.fenvozo.ui.shop.ShoppingState;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;
import com.fenvozo.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity that owns the clip player, the route navigation, the sliding banner pane, and the
 * favorite and download actions for the selected clip.
 */
public class ClipActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Bundle key that carries the selected clip's route number from onCreate to onCreateLoader.
	 */
	private static final String BUNDLE_INT_ROUTE = "route";

	private TextView textViewTitle;
	private TextView textViewDescription;
	private ViewGroup layoutDescription;
	private ViewGroup layoutFooter;
	private ImageView imageViewVideo;
	private ImageView imageViewSmall;
	private ImageView imageViewSmallNext;
	private ImageView imageViewSmallPrevious;
	private ImageButton buttonPlay;
	private ImageButton buttonNext;
	private ImageButton buttonPrevious;
	private VideoView videoView;
	private TextView textViewClipPlayTitle;
	private Button favoriteButton;
	/**
	 * Clips of the selected clip's route, in the loader's ZUNIQUEID ascending order; empty until
	 * the first cursor arrives.
	 */
	private ArrayList<Clip> routeClips;
	/**
	 * Position of selectedClip in routeClips; set by cursorLoaded and moved only by the next and
	 * previous listeners, which are attached only when a neighbour exists.
	 */
	private int selectedIndex;
	/**
	 * Starts as the clip read by initClip, then becomes an element of routeClips once the user
	 * navigates.
	 */
	private Clip selectedClip;
	private ImageButton imageButtonBackground;
	/**
	 * Plain record filled by populateClip from one provider row; route groups clips for the loader
	 * query.
	 */
	static class Clip {
		public long id;
		public String title;
		public double lat;
		public double lng;
		public String uniqueId;
		public String videoUrl;
		public String videoHDUrl;
		public String imageUrlSmall;
		public String imageUrlLarge;
		public String text;
		public String duration;
		public int route;
	}
	private Button buttonClipDownload;
	/**
	 * Playback position in milliseconds saved in onPause and restored in onResume; reset to 0 when
	 * a clip completes.
	 */
	private int stopPosition;
	/**
	 * Saves the position before pausing so that onResume can seek back to it.
	 */
	@Override
	public void onPause()
	{
	    super.onPause();

	    // Store current position.
	    stopPosition = videoView.getCurrentPosition(); 
	    videoView.pause();
	}
	
	/**
	 * Seeks to the saved position and starts playback again, so returning to the activity resumes
	 * play even from the start position 0.
	 */
	@Override
	public void onResume()
	{
	    super.onResume();

	    // Start playing at last position
	    videoView.seekTo(stopPosition);
	    videoView.start();
	}
	
	private AQuery aq;
	/**
	 * Target file names (clip title with non-word characters removed) of clips whose HD download
	 * was requested; decides the download button state and the local file check in playVideo.
	 */
	private Set<String> downloads;
	/**
	 * Favorite keys of the form uniqueId@region, so the same clip can be a favorite separately per
	 * region.
	 */
	private Set<String> favorites;
	private SharedPreferences prefs;
	/**
	 * Separate preferences file holding only the flag that the banner request already ran.
	 */
	private SharedPreferences prefsPub;
	/**
	 * Overlay entries "time/text" for the selected clip; replaced by initOverlays on each clip
	 * change.
	 */
	private ArrayList<String> overlays;
	private SlidingUpPanelLayout layout;
	/**
	 * Last banner response; static, so it is shared by every instance of this activity.
	 */
	private static JSONObject catalogObject;
	private String region;
    /**
     * Order matters here: initClip must fill selectedClip before the loader bundle, initOverlays
     * and refreshFavoriteButton read it, and the download button must be found before
     * refreshFavoriteButton uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ALog.d(this, "onCreate()");
    	getWindow().setFlags(
   			 WindowManager.LayoutParams.FLAG_FULLSCREEN,  
   			 WindowManager.LayoutParams.FLAG_FULLSCREEN);  
    	 setContentView(R.layout.activity_clip);

    	 // Favorites and downloads share this one preferences file, which is why every save writes
    	 // both sets after clearing it.
    	 prefs = getSharedPreferences(
    		      "favorites", Context.MODE_PRIVATE);
    	 favorites = prefs.getStringSet("favorites", new HashSet<String>());
    	 
    	 downloads = prefs.getStringSet(AConstants.DOWNLOADED, new HashSet<String>());
    	
    	textViewTitle = (TextView) findViewById(R.id.textViewClipTitle);
    	textViewClipPlayTitle = (TextView) findViewById(R.id.textViewClipPlayTitle);
    	textViewClipPlayTitle.setVisibility(View.GONE);
    	layoutDescription = (ViewGroup) findViewById(R.id.layoutClipDescription);
    	layoutFooter = (ViewGroup) findViewById(R.id.layoutClipFooter);
    	
    	imageViewVideo = (ImageView) findViewById(R.id.imageViewClipVideo);
    	
    	routeClips = new ArrayList<Clip>();

    	// A missing extra gives -1, which initClip queries like any other id.
    	long clipId = getIntent().getLongExtra(AConstants.INTENT_EXTRA_LONG_CLIP_ID, -1);
    	region = getIntent().getStringExtra("region_name");
ALog.d("===> region "+region);
    	// Initialize clips data                                        
    	initClip(clipId);		
    	
    		    	
    	buttonClipDownload = (Button) findViewById(R.id.buttonClipDownload);
    	videoView = (VideoView) findViewById(R.id.videoSurface);
    	// On completion the video returns to its start and the play button and still image come
    	// back, so the next tap replays from 0.
    	videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Go to the beginning of the current clip
				stopPosition = 0;
				videoView.seekTo(0);
				
				buttonPlay.setVisibility(View.VISIBLE);
				imageViewVideo.setVisibility(View.VISIBLE);
			}
		});
    	SurfaceHolder holder = videoView.getHolder();
    	holder.addCallback(this);
    	// Controller whose show and hide also toggle the overlay title above the video.
    	videoView.setMediaController(new MediaController(this){
    	    
    		@Override
		    public void hide() {
		    	super.hide();
		    	textViewClipPlayTitle.setVisibility(View.GONE);
		    }
    		@Override
		    public void show() {
					// Shows the controller for 7000 milliseconds instead of the default timeout.
					super.show(7000);
					if(overlays.isEmpty()) return;
		            // Show the title of the last overlay whose start time has been reached
		            int idx = 0;
		    		for(String data:overlays){
		            	String[] parts=data.split("/");
						// Integer division turns milliseconds into whole seconds, e.g. 15999 ms
						// gives 15.
						int duration = videoView.getCurrentPosition()/1000;
						ALog.d("duration "+duration);
						// Counts overlays whose start time is reached; with entries "0/Intro",
						// "12/Bridge", "30/Tower" at 15 s, idx is 2 and "Bridge" is shown, which
						// picks the latest reached entry when the list is in ascending time order.
						if(duration>=Float.parseFloat(parts[0])){
							idx++;
						}
		            }
		            String data;
		            // Before the first start time is reached, the first entry's text is shown
		            // anyway.
		            if(idx==0)data=overlays.get(0);
		            else data = overlays.get(idx-1);
		            textViewClipPlayTitle.setText(data.split("/")[1]);
		            textViewClipPlayTitle.setVisibility(View.VISIBLE);
		        }

    	});    	
    	

    	// Passes the remote URL; playVideo swaps in a downloaded file when one exists.
    	buttonPlay = (ImageButton) findViewById(R.id.imageButtonClipPlay);
    	buttonPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playVideo(selectedClip.videoUrl);
			}
		});
    	buttonPrevious = (ImageButton) findViewById(R.id.buttonClipPrevious);
    	buttonNext = (ImageButton) findViewById(R.id.buttonClipNext);
    	

    	imageViewSmall = (ImageView) findViewById(R.id.imageViewClipSmall);
    	imageViewSmallPrevious = (ImageView) findViewById(R.id.imageViewClipSmallPrevious);
    	imageViewSmallNext = (ImageView) findViewById(R.id.imageViewClipSmallNext);
    	textViewDescription = (TextView) findViewById(R.id.textViewClipDescriptionFragment);
    	favoriteButton = (Button)findViewById(R.id.buttonClipFavorites);
    	imageButtonBackground = (ImageButton)
				findViewById(R.id.img_bg);
    	imageButtonBackground.setOnTouchListener(
				   new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						
						// a tap sends a down, maybe moves, and an up: the shop opens once, at the up
						if (event.getAction() == MotionEvent.ACTION_UP)
							ViewUtils.startShopActivity(ClipActivity.this);
				
						// Not consuming the event lets the button's own handling still see it.
						return false;
					}
				});
    	
    
    	// Slide up pane                                                
    	// Find the sliding pane layout and set its parameters.      
    	layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
    	layout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
       
        // High-density screens anchor the pane at 0, the others at 0.22; checkAds repeats this
        // choice when it expands the pane.
        if (metrics.densityDpi==DisplayMetrics.DENSITY_HIGH){
        	layout.setAnchorPoint(0F);
        }
        else
        	layout.setAnchorPoint(.22F);
        
        // A panel height of 0 keeps the pane fully hidden until it is expanded.
        layout.setPanelHeight(0);
        View dragged = findViewById(R.id.toto);
        layout.setDragView(dragged);
        // The slide callbacks only log; no state depends on them.
        layout.setPanelSlideListener(new PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				if(slideOffset>.6){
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
    	
        // The route comes from the clip already read by initClip, so the loader fetches exactly
        // that clip's route.
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_INT_ROUTE, selectedClip.route);
        // Loader id 0 with the route bundle; results arrive in loaderCallBacks.onLoadFinished.
        getLoaderManager().initLoader(0, bundle, loaderCallBacks);
        checkOrientation();
        refreshFavoriteButton();
        imageButtonBackground = (ImageButton)
				findViewById(R.id.img_bg);
        aq = new AQuery(this);
        prefsPub = getSharedPreferences(
   			      "catalog_ban_small", Context.MODE_PRIVATE);
   			    // Once set, the banner request is skipped on every later opening of this activity.
   			    boolean alreadyShowed = prefsPub.getBoolean("catalog_ban_small", false);
  
   			  if(!alreadyShowed)checkAds();
   			  // Needs selectedClip.uniqueId, so it runs after initClip.
   			  initOverlays();
   			  refreshFavoriteButton();
    }
    // Loads the clip overlays ("time/text" entries); on first use they are downloaded on a worker
    // thread and cached, the file written only once the download has been read whole
    private void initOverlays(){
    	// A fresh list is set at once, so the controller shows no old clip's overlays while a
    	// download is running.
    	overlays=new ArrayList<String>();
    	try{
    		
    		// Cache file named after the clip's unique id inside the app's private files
    		// directory.
    		final File file=new File(this.getFilesDir()+File.separator+selectedClip.uniqueId+".xml");
    		ALog.d("path "+file.getAbsolutePath());
    		if(!file.exists()){
    			final Clip clip=selectedClip;
    			// The clip is captured in a final local so the worker fetches the clip selected at
    			// call time even if the user navigates.
    			new Thread(new Runnable() {
    			@Override
    			public void run() {
    			try{
    			final ArrayList<String> loaded=new ArrayList<String>();
    			// Permits all operations for this worker thread's policy before the network read.
    			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    			StrictMode.setThreadPolicy(policy); 
    			DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder= dbf.newDocumentBuilder();    			
    			
    			// Overlays are fetched from the clips base URL followed by the unique id and
    			// "/overlays.xml".
    			Document doc= builder.parse(new URL(AConstants.URL_CLIPS+clip.uniqueId+"/overlays.xml").openConnection().getInputStream());
    			doc.getDocumentElement().normalize();
    			
    			XPathFactory xPathFactory = XPathFactory.newInstance();
    			XPath xpath=xPathFactory.newXPath();
    			// Selects each overlay element under an overlays element anywhere in the document.
    			NodeList nodeListCodeResult = (NodeList)xpath.evaluate("//overlays/overlay", doc, XPathConstants.NODESET);
    			for(int i = 0; i < nodeListCodeResult.getLength(); i++)
    		    {
    		        Node childNode = nodeListCodeResult.item(i);
    		        // Builds "time/text" from the time attribute and the element text, e.g. time
    		        // "12.5" with text "Bridge" gives "12.5/Bridge"; show() parses the part before
    		        // the slash as a float.
    		        loaded.add(childNode.getAttributes().getNamedItem("time").getNodeValue()+"/"+childNode.getTextContent());
    		    }
    			// Serializes the parsed document back to indented XML so the cache can be parsed
    			// by the same code path later.
    			TransformerFactory tf = TransformerFactory.newInstance();
    			Transformer t = tf.newTransformer();
    			t.setOutputProperty(OutputKeys.INDENT, "yes");
    			StringWriter sw = new StringWriter();
    			t.transform(new DOMSource(doc), new StreamResult(sw));
    			byte[] stringByte = sw.toString().getBytes();
    			// The file is created only after download and parsing succeeded, so the exists
    			// check sees a file only for a fetched clip.
    			file.createNewFile();
    			ALog.d("==> writed new file<");
    			OutputStream fo = new FileOutputStream(file);
    			try{
    				fo.write(stringByte);
    			}finally{
    				fo.close();
    			}
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					// the clip shown may have changed meanwhile
    					if(selectedClip.uniqueId.equals(clip.uniqueId)) overlays=loaded;
    				}
    			});
    			}catch(Exception ex){
    				ex.printStackTrace();
    				// no half-written cache: the next opening fetches again
    				file.delete();
    			}
    			}
    			}).start();
    		}else{
    			ALog.d("read new file");
    			DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder= dbf.newDocumentBuilder();    			
    			
    			// The cached branch parses synchronously on the calling thread and fills overlays
    			// directly.
    			Document doc = builder.parse(new File(file.getAbsolutePath()));
    			doc.getDocumentElement().normalize();
    			
    			XPathFactory xPathFactory = XPathFactory.newInstance();
    			XPath xpath=xPathFactory.newXPath();
    			NodeList nodeListCodeResult = (NodeList)xpath.evaluate("//overlays/overlay", doc, XPathConstants.NODESET);
    			for(int i = 0; i < nodeListCodeResult.getLength(); i++)
    		    {
    		        Node childNode = nodeListCodeResult.item(i);
    		        overlays.add(childNode.getAttributes().getNamedItem("time").getNodeValue()+"/"+childNode.getTextContent());
    		    }
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
	}
    /**try to signup and get content*/
    private void checkAds(){
    	/**signup to my shop first*/
    	Api.signup(
				ClipActivity.this,
				FenvozoApp.instance
						.getLocalData().getAuthGmailAccount(),
				new ApiCallback<Session>() {

					// Signup succeeded: the session is stored before the banner request, which
					// needs it.
					@Override
					public void onResult(Session result) {
						ShoppingState.setSession(result);
						// Requests the banner with the fixed argument "1"; errors from this call
						// are ignored.
						Api.getBanner(ClipActivity.this, result, "1",new ApiCallback<JSONObject>() {
							@Override
							public void onResult(JSONObject result) {
							// Kept in the static field so other instances see the same banner
							// data.
							catalogObject=result;
								try {
									// The flag is saved as soon as any banner answer arrives, even
									// one without an image, so only a failed signup or banner call
									// leads to a retry next time.
									prefsPub.edit().putBoolean("catalog_ban_small", true).commit();//update
									// An empty src means no image; the pane then stays hidden.
									if(catalogObject.getString("src").length()>0){//image found
										try{
											
											// Loads the banner image into the background button at
											// width 340 with file caching.
											aq.id(imageButtonBackground).image(catalogObject.getString("src"), false, true, 340, 0);
											// After 2000 ms the pane opens to the same
											// density-based anchor point used in onCreate.
											Handler handler=new Handler();
											handler.postDelayed(new Runnable() {
												
												@Override
												public void run() {
													DisplayMetrics metrics = new DisplayMetrics();
									    	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
									    	       float anchorPoint=0F;
									    	        if (metrics.densityDpi==DisplayMetrics.DENSITY_HIGH){
									    	        	anchorPoint=0F;
									    	        }
									    	        else
									    	        	anchorPoint=.22F;
									    	        layout.expandPane(anchorPoint);
												}
											},2000);
										}catch(JSONException ex){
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

					// Signup failure only shows the server message; the banner flag stays false.
					@Override
					public final void onError(int code, String message) {
						Toast.makeText(ClipActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
    }
    /**
     * Plays the downloaded HD file when it exists in the public Downloads folder, otherwise
     * streams the given URL.
     */
    private void playVideo(String url) {
    	ALog.d(this, "playVideo() url = " + url);
    	buttonPlay.setVisibility(View.GONE);
    	imageViewVideo.setVisibility(View.GONE);
    	
    	// Same file name rule as downloadHDVideo and the downloads set: "Old Town, Part 2" becomes
    	// "OldTownPart2", looked up as "OldTownPart2.m4v".
    	String targetFileName = selectedClip.title.replaceAll("\\W+", "");  
    	String path =Environment
        		  .getExternalStoragePublicDirectory(
        		            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    	// The listing only feeds the log.
    	String[] fileNames=Environment
        		  .getExternalStoragePublicDirectory(
        		            Environment.DIRECTORY_DOWNLOADS).list();
    	// null when the folder is missing or cannot be read
    	if(fileNames!=null) for(String fileName:fileNames
    						) {
    		ALog.d("file "+fileName);
    	}
		File f = new File(path+"/"+targetFileName+".m4v");
		ALog.d("check file :"+path+"/"+targetFileName+".m4v");
		if(f.exists()){
			// Also marks the file readable before handing its URI to the video view.
			ALog.d("exist ?"+f.exists()+"is readable ? "+f.setReadable(true));
			videoView.setVideoURI(Uri.fromFile(f));
		}
		
	    		
		else{
			ALog.d("not exist");
			videoView.setVideoURI(Uri.parse(url));
		}
		
		// Starts right after setting the URI; the video view handles preparation.
		videoView.start();

	}
    
    /**
     * Toggles the selected clip's uniqueId@region key, confirms with a dialog and saves both sets.
     */
    public void onFavoriteClick(View v) {
    	if(favorites.contains(selectedClip.uniqueId+"@"+region)) {
    		favorites.remove(selectedClip.uniqueId+"@"+region);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setMessage(R.string.favorite_removed);
    	    builder.setTitle(R.string.favorite);
    	    builder.setCancelable(true);
    	    builder.setPositiveButton(R.string.close_bt,
    	            new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	                }
    	            });

    	    AlertDialog alert = builder.create();
    	    alert.show();
    	    //updating the list
    	    ALog.d("favs "+favorites+" prefs "+prefs);
    	    // Clearing empties the whole preferences file, so the downloads set is written back
    	    // alongside the favorites.
    	    Editor e = prefs.edit();
			e.clear();
			
			e.putStringSet("favorites", favorites);
			e.putStringSet(AConstants.DOWNLOADED, downloads);
			e.commit();
    	    
    	}
    	else {
    		favorites.add(selectedClip.uniqueId+"@"+region);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setMessage(R.string.favorite_added);
    	    builder.setTitle(R.string.favorite);
    	    builder.setCancelable(true);
    	    builder.setPositiveButton(R.string.close_bt,
    	            new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	                }
    	            });
    	    AlertDialog alert = builder.create();
    	    alert.show();
    	    Editor e = prefs.edit();
			e.clear();
			
			e.putStringSet("favorites", favorites);
			e.putStringSet(AConstants.DOWNLOADED, downloads);
			e.commit();
    	}
    	// Refreshes the star icon from the updated set.
    	refreshFavoriteButton();
    }
    
    /**
     * Opens a chooser for a plain-text send intent with a fixed subject and the recommend text.
     */
    public void onRecoClick(View v)
    {              
        Intent intent = new Intent(Intent.ACTION_SEND);                                                                                                                     
        intent.setType("plain/text");                                                                                                   
        intent.putExtra(android.content.Intent.EXTRA_EMAIL,                  
			new String[] { "" });                                 
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,                                      
			"Clipviewer");                                
        String text = getResources().getString(R.string.text_recommend_mail);
		intent.putExtra(android.content.Intent.EXTRA_TEXT,
		        text);                                                         
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.recommend))); 
    }
    /**
     * Downloads need a valid session with a subscription; otherwise it signs up first or offers a
     * subscription.
     */
    public void onDownloadClick(View v) {
    	 
        // With a null view, as when refreshSession calls back, an invalid session stops here, so
        // signup is never retried in a loop.
        if(!ShoppingState.isSessionValid()){
      	  if(v!=null)
        	/**if session is not valid
        	 * try to login then set the session
        	 * than re-process download 
        	 * */
        	refreshSession();
        }else
        	if(ShoppingState.session!=null){
        		// Subscribers get the HD download, a downloads entry and a favorite entry for the
        		// clip.
        		if(ShoppingState.session.hasSubscription()){
        			downloadHDVideo();//download the file
        			String targetFileName = selectedClip.title.replaceAll("\\W+", "");
        			// Recording the file name disables the download button via
        			// refreshFavoriteButton and lets playVideo find the local file.
        			downloads.add(targetFileName);
        			favorites.add(selectedClip.uniqueId+"@"+region);
        			Editor e = prefs.edit();
            			e.clear();
            			
            			e.putStringSet("favorites", favorites);
        				e.putStringSet(AConstants.DOWNLOADED, downloads);
            			e.commit();
        				refreshFavoriteButton();
        				
        				
            			AlertDialog.Builder builder = new AlertDialog.Builder(this);
           	    builder.setMessage(R.string.downloaded);
           	    builder.setTitle("Download");
           	    builder.setCancelable(true);
           	    builder.setPositiveButton(R.string.close_bt,
           	            new DialogInterface.OnClickListener() {
           	                public void onClick(DialogInterface dialog, int id) {
           	                    dialog.cancel();
           	                }
           	            });
        				builder.show();
           	    // Reports the download to the server; both callbacks are empty, so the result
           	    // changes nothing locally.
           	    Api.addDownload(ClipActivity.this, ShoppingState.session, selectedClip.uniqueId,
						new ApiCallback<JSONObject>() {

							@Override
							public void onResult(JSONObject result) {
							}

							@Override
							public void onError(int code, String message) {
								 
							
							}
					});
        			
        		}else{
        			/** if the user has not an abonnement
        			 * confirm demand for abonnement
        			 * */
        			requestSubscription();   
        			
        		} 
        	}
    }
    /**
     * Signs up again and, on success, reruns onDownloadClick with a null view so a still invalid
     * session ends the retry.
     */
    private void refreshSession(){
    	Api.signup(
				ClipActivity.this,
				FenvozoApp.instance
						.getLocalData().getAuthGmailAccount(),
				new ApiCallback<Session>() {

					@Override
					public void onResult(Session result) {
						ShoppingState.setSession(result);
						//reproc download event
						onDownloadClick(null);
					}

					@Override
					public final void onError(int code, String message) {
						Toast.makeText(ClipActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
    }
    /**
     * do request subscription
     * */
    private void requestSubscription(){
    	// Dialog offering the subscription; the positive button loads the shop list and opens the
    	// subscription article.
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.subscription);
        alert.setMessage(R.string.subscription_message);
        alert.setPositiveButton(R.string.more_infos,
				new DialogInterface.OnClickListener() {

					public void onClick(
							DialogInterface dialog,
							int which) {
						/** we go shop*/
							Api.shopList(ClipActivity.this, ShoppingState.session,
									new ApiCallback<Category[]>() {

										@Override
										public void onResult(
												Category[] result) {
													// Looks only in categories named "ABO" for the
													// article with the fixed id, and starts the detail
													// screen with forAbo set for each match.
													for (Category cat : result) {
														if (cat.article_category
																.equals("ABO")) {
															for (Article art :cat.articles) {
																if (art.id.equals("bd1eb6c2-4f85-11e3-8abb-68b599c8d4c4")) {
																	final Intent intent = new Intent(ClipActivity.this , ArticleDetailActivity.class);
																	intent.putExtra("article", art);
														    		intent.putExtra("forAbo", true);
														    		startActivity(intent);

																}
															}
														}
													}
													
												}
										@Override
										public void onError(int code,String message) {
										}
									});
						}
				});
		// Cancel just closes the dialog.
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
    
    }
    
    // Download clip in HD quality                                  
    private void downloadHDVideo() {
    	// Queues the HD video with the system download manager, which shows a notification on
    	// completion and lets the media scanner index it.
    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(selectedClip.videoHDUrl));
    	request.setTitle(selectedClip.title);
    	request.allowScanningByMediaScanner();
    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    	String targetFileName = selectedClip.title.replaceAll("\\W+", "");    	
        // Saved as the stripped title plus ".m4v" in the public Downloads folder, the exact path
        // playVideo checks.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, targetFileName+".m4v");
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
	}
    
    /**
     * Re-applies the layout for the new orientation when the configuration change is delivered to
     * the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	checkOrientation();
    }
    
    /**
     * Portrait shows title, description and footer and leaves fullscreen; landscape hides them and
     * goes fullscreen so the video fills the screen.
     */
    private void checkOrientation() {
    	if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		textViewTitle.setVisibility(View.VISIBLE);
    		layoutDescription.setVisibility(View.VISIBLE);
    		layoutFooter.setVisibility(View.VISIBLE);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);          
    	} else {
    		textViewTitle.setVisibility(View.GONE);
    		layoutDescription.setVisibility(View.GONE);
    		layoutFooter.setVisibility(View.GONE);
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);          
    	}    		
	}

	/**
	 * Fills texts and images from selectedClip and wires neighbour thumbnails and buttons from
	 * selectedIndex.
	 */
	private void refreshView() {
    	textViewTitle.setText(selectedClip.title);
    	textViewClipPlayTitle.setText(selectedClip.title);
    	textViewClipPlayTitle.setVisibility(View.GONE);
    	// Description text, a blank line, then the duration label followed by the formatted
    	// duration.
    	textViewDescription.setText(selectedClip.text+"\n\n"+getString(R.string.movie_duration)+selectedClip.duration+"\n");
    	ALog.d("text to show duration "+selectedClip.duration);
    	
		// Large still image at width 800 with the blank 1280x720 drawable shown while loading.
		AQuery aq = new AQuery(this);		
			aq.id(imageViewVideo).image(selectedClip.imageUrlLarge, false, true, 800, R.drawable.blank_large_1280x720,
					aq.getCachedImage(R.drawable.blank_large_1280x720), -1);

		// Without route clips no map link or neighbour navigation is set up.
		if(!routeClips.isEmpty()) {
			imageViewSmall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ALog.d("map activity need to be showed");
					final Intent intent = new Intent(ClipActivity.this, MapActivity.class);
					intent.putExtra(AConstants.INTENT_EXTRA_DOUBLE_LAT, selectedClip.lat);
					intent.putExtra(AConstants.INTENT_EXTRA_DOUBLE_LNG, selectedClip.lng);
					intent.putExtra("ZTITLE", selectedClip.title);
					startActivity(intent);
				}
			});  
			// Example: with 3 clips at index 0, previous is hidden and next shows clip 1; at index
			// 2 only previous is active.
			if(selectedIndex>0) {
				imageViewSmallPrevious.setVisibility(View.VISIBLE);
				aq.id(imageViewSmallPrevious).image(routeClips.get(selectedIndex-1).imageUrlSmall, false, true, 400,
						R.drawable.blank_small_320x180,
						aq.getCachedImage(R.drawable.blank_small_320x180), -1);
				buttonPrevious.setVisibility(View.VISIBLE);
				buttonPrevious.setOnClickListener(previousClickListener);
				imageViewSmallPrevious.setOnClickListener(previousClickListener);
			} else {
				// INVISIBLE keeps the thumbnail's layout space; the listeners are removed so taps
				// do nothing.
				imageViewSmallPrevious.setVisibility(View.INVISIBLE);
				buttonPrevious.setOnClickListener(null);
				imageViewSmallPrevious.setOnClickListener(null);
			}
			if(selectedIndex<routeClips.size() - 1) {
				imageViewSmallNext.setVisibility(View.VISIBLE);
				aq.id(imageViewSmallNext).image(routeClips.get(selectedIndex+1).imageUrlSmall, false, true, 400,
						R.drawable.blank_small_320x180,
						aq.getCachedImage(R.drawable.blank_small_320x180), -1);
				buttonNext.setVisibility(View.VISIBLE);
				buttonNext.setOnClickListener(nextClickListener);
				imageViewSmallNext.setOnClickListener(nextClickListener);
			} else {
				imageViewSmallNext.setVisibility(View.INVISIBLE);
				buttonNext.setOnClickListener(null);
				imageViewSmallNext.setOnClickListener(null);
			}
		}
		
		// Makes the video view visible again after the next listener hid it.
		videoView.setVisibility(View.VISIBLE);	
	}

	/**
	 * Advances to the next route clip, stops playback, shows the still and play button, and
	 * reloads overlays, view and buttons.
	 */
	private OnClickListener nextClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectedIndex ++;
			selectedClip = routeClips.get(selectedIndex);
			videoView.stopPlayback();	
			imageViewVideo.setVisibility(View.VISIBLE);
			buttonPlay.setVisibility(View.VISIBLE);
			// Hidden until refreshView ends, where it is shown again.
			videoView.setVisibility(View.INVISIBLE);
			initOverlays();
			refreshView();
			refreshFavoriteButton();
		}
		
	};
	/**
	 * Steps back one clip; only attached when selectedIndex is above 0, so the index never goes
	 * negative.
	 */
	private OnClickListener previousClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectedIndex --;
			selectedClip = routeClips.get(selectedIndex);
			videoView.stopPlayback();
			imageViewVideo.setVisibility(View.VISIBLE);
			buttonPlay.setVisibility(View.VISIBLE);
			initOverlays();
			refreshView();
			refreshFavoriteButton();
		}
		
	};
	
	/**
	 * Disables the download button with the finished icon for downloaded clips, else enables it,
	 * and sets the star from the favorites set.
	 */
	private void refreshFavoriteButton() {
    	String targetFileName = selectedClip.title.replaceAll("\\W+", "");
    	ALog.d("download ? "+downloads.contains(targetFileName)+"buttonClipDownload "+buttonClipDownload);
    	if(downloads.contains(targetFileName)) {
    		Drawable img = getBaseContext().getResources().getDrawable( R.drawable.ic_download_80);
    		buttonClipDownload.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null);
    		buttonClipDownload.setEnabled(false);
    	}
    	else {
    		buttonClipDownload.setVisibility(View.VISIBLE);
    		buttonClipDownload.setEnabled(true);
    		Drawable img = getBaseContext().getResources().getDrawable( R.drawable.ic_download);
    		buttonClipDownload.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null);

    	}
		// Filled star when the uniqueId@region key is present, empty star otherwise.
		favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
				0, favorites.contains(selectedClip.uniqueId+"@"+region) ? R.drawable.ic_star_filled : R.drawable.ic_star_empty, 0, 0);		
    }
    
    /**
     * Reads one row by id through the content provider; with no row the clip keeps default fields
     * (null strings, route 0).
     */
    private void initClip(long id) {
    	ALog.d(this,  "initClip() id = "+id);
    	selectedClip = new Clip();
    	
 		Uri zsvitemUri = Uri.parse(ZsvitemContentProvider.CONTENT_URI + "/" + id);
 		Cursor c = getContentResolver().query(zsvitemUri, ZsvitemDB.getAllColumnNames(), null, null, null);
 		if(c.moveToFirst()) {
 			populateClip(selectedClip, c);
 		}
 		c.close();
    }    
    
    /**
     * Derives every URL from ZUNIQUEID through the format constants and picks the German or
     * English text.
     */
    private void populateClip(Clip clip, Cursor c) {
    	ALog.d("region ? "+c.getString(c.getColumnIndex("ZTITLE_EN")));
    	clip.id  = c.getLong(c.getColumnIndex("_id"));    	
    	clip.title = c.getString(c.getColumnIndex("ZTITLE"));
    	clip.lat = c.getDouble(c.getColumnIndex("ZLATITUDE"));
        clip.lng = c.getDouble(c.getColumnIndex("ZLONGITUDE"));
        clip.videoUrl = "";
        String uniqueId = c.getString(c.getColumnIndex("ZUNIQUEID"));
        clip.uniqueId = uniqueId;
    	clip.imageUrlSmall = String.format(AConstants.URL_CLIPS_IMAGE_SMALL, c.getString(c.getColumnIndex("ZUNIQUEID")));
    	clip.imageUrlLarge = String.format(AConstants.URL_CLIPS_IMAGE_LARGE, c.getString(c.getColumnIndex("ZUNIQUEID")));
        clip.videoUrl = String.format(AConstants.URL_CLIPS_VIDEO_SMALL, c.getString(c.getColumnIndex("ZUNIQUEID")));
        clip.videoHDUrl = String.format(AConstants.URL_CLIPS_VIDEO_LARGE, uniqueId);
        if(LocalData.isGerman()) {
        	clip.text = c.getString(c.getColumnIndex("ZTEXT_DE"));
        } else {
        	clip.text = c.getString(c.getColumnIndex("ZTEXT_EN"));
        }        
        // ZDURATION is stored as an int and turned into display text by ViewUtils.formatDuration.
        clip.duration = ViewUtils.formatDuration(c.getInt(c.getColumnIndex("ZDURATION")));
        clip.route = c.getInt(c.getColumnIndex("ZROUTE"));
    }
    
    private void cursorLoaded(Cursor c) {
    	ALog.d(this, "cursorLoaded() count = "+c.getCount());
    	// The loader owns the cursor and may deliver it again: the route is read anew from the
    	// first row, and the cursor is left open.
    	routeClips.clear();
    	c.moveToPosition(-1);
    	int index = 0;
    	while(c.moveToNext()) {
    		Clip clip = new Clip();    		
    		populateClip(clip, c);
    		// Matches the selected clip by row id; with no match selectedIndex keeps its previous
    		// value.
    		if(c.getLong(c.getColumnIndex("_id")) == selectedClip.id) {
    			selectedIndex = index;
    		}
			routeClips.add(clip);
			index ++;
    	}

    	
    	// The view is drawn only now that routeClips and selectedIndex are known.
    	refreshView();		
    }

	/**
	 * Registered as the holder callback only to log size changes; the video view manages its
	 * surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		ALog.d("test surface");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	/**
	 * Loads all rows of the route passed in the bundle and hands them to cursorLoaded.
	 */
	private LoaderCallbacks<Cursor> loaderCallBacks = new LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        	ALog.d(LoaderCallbacks.class, "onCreateLoader() id = "+id);

        	// The route number is bound as a string argument, e.g. route 3 gives "3".
        	String selection = "ZROUTE = ?";
        	String[] selectionArgs = { args.getInt(BUNDLE_INT_ROUTE)+"" };
        	
        	CursorLoader cursorLoader = 
            	new CursorLoader(ClipActivity.this, 
            		ZsvitemContentProvider.CONTENT_URI, 
            		ZsvitemDB.getAllColumnNames(), 
            		selection, 
            		selectionArgs, 
            		"ZUNIQUEID ASC");
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        	ALog.d(LoaderCallbacks.class, "onLoadFinished()  id = "+loader.getId());
        	cursorLoaded(c);   
        }

        // Nothing to release: cursorLoaded copies every row into Clip objects and keeps no cursor
        // reference.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        	ALog.d(LoaderCallbacks.class, "onLoaderReset() id = "+loader.getId());

        }

    };
}
