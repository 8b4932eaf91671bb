/*
 * Wraps one Google Play Games API client for the app. InitGooglePlayServiceActivity builds the
 * client and starts a silent connect. The connection callbacks then move a shared status between
 * disconnected, connecting and connected, and report the outcome to one ConnectListener. When a
 * user-started login fails, the stored ConnectionResult is resolved through an activity started
 * for result, so the host activity must forward its onActivityResult here. Once signed in, callers
 * show leaderboard, achievement or quest screens and submit scores, unlocks or event increments by
 * board type. Completed quests are claimed automatically, and the claimed quest ID is passed to
 * MainActivity.
 */
package com.daldavel.soccerspirits.normal2.freefull.google.global.android.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;

public class GooglePlayServicePlugin implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		QuestUpdateListener
{
	
	/************************  Soccerspirits  ***********************/
	private ResultCallback<Quests.ClaimMilestoneResult> mClaimMilestoneResultCallback;
	/**
	 * Receives claimed quest IDs in onMilestoneClaimed; while it is null, successful claims are
	 * only logged.
	 */
	private MainActivity 	mMainActivity	= null;

	/************************ Device ************************/
	private GoogleApiClient mGoogleApiClient;
	// status
	private final int	GPS_STATUS_DISCONNECTED	= 0x00;
	private final int	GPS_STATUS_CONNECTING 	= 0x01;
	private final int	GPS_STATUS_CONNECTED	= 0x02;
	
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a login
     * resolution (5001) apart from the leaderboard, achievement and quest screens (5002 to 5004).
     */
    private final int 	CONNECT_RESULT_CAN_RESOLVE		= 5001;
    private final int 	CONNECT_RESULT_LEADERBOARD 		= 5002;
    private final int 	CONNECT_RESULT_ACHIEVEMENT 		= 5003;
    private final int 	CONNECT_RESULT_QUEST 			= 5004;
    
	/**
	 * Type selector shared by showGooglePlayServiceBoard and setGooglePlayServiceSubmit; 3 opens
	 * quests when showing but increments an event when submitting.
	 */
	protected final int 	BOARD_TYPE_LEADERBOARD 			= 1;
	protected final int 	BOARD_TYPE_ACHIEVEMENT 			= 2;
	protected final int 	BOARD_TYPE_QUEST 				= 3;
	
	/**
	 * Gates LogPrint and is set through setGoolPlayServiceLogged.
	 */
	private boolean 	bDebug 			= false;
    protected Activity 	mActivity 		= null;
    private static GooglePlayServicePlugin mGooglePlayServicePlugin = null;
    /**
     * Tracked apart from the client; getGooglePlayServiceSigned needs both this status to be
     * connected and the client to report a connection.
     */
    private int 		nClientStatus 	= GPS_STATUS_DISCONNECTED;

    private ConnectListener mConnectListener 	= null;
    private boolean 		bInited 		= false;
    /**
     * Set while a resolution activity is showing, so a second failure does not launch another one;
     * cleared by onActivityResult or when the launch fails.
     */
    private boolean			bTryingResolve 	= false;
    /**
     * Last failed connection, kept so a later setGooglePlayServiceConnect resolves it instead of
     * reconnecting; cleared in onConnected.
     */
    private ConnectionResult	mConnectionResult = null;
    /**
     * True only while a connect started by setGooglePlayServiceConnect is pending; its failure
     * opens the resolution UI, while a failure of the silent connect from init is only stored.
     */
    private boolean 		bAutoLogin = false;
    
    private GooglePlayServicePlugin() { }
    
    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static GooglePlayServicePlugin getInstance(){
        if(mGooglePlayServicePlugin == null) 
        	mGooglePlayServicePlugin = new GooglePlayServicePlugin();
    	
        return mGooglePlayServicePlugin;
    }
    
	/************************  Soccerspirits  ***********************/     
    public void SetMainActivity(MainActivity mainActivity){
        mMainActivity = mainActivity;
    }

	/************************ listener ************************/
    public interface ConnectListener{
        public void onSuccess();
        public void onFailed();
    }
    
    /************************ call back ************************/
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){
    	LogPrint("onFailedConnect Reason : " + connectionResult.toString());
    	
    	// Stored even when nothing else happens here, so the next setGooglePlayServiceConnect
    	// resolves this failure instead of reconnecting.
    	mConnectionResult = connectionResult;
    	
    	if(getGooglePlayServiceSigned()){
    		LogPrint("Disconnected in signed. ");
    		setGooglePlayServiceDisconnect();
    	// not sign in
    	}else{
    		// no activity
            if(mActivity == null){
            	LogPrint("mActivity is null");
        		setGooglePlayServiceDisconnect();
    		// auto login
            }else if(bAutoLogin){
		    	// show login popup
		    	setTryResolution();
    		}
    	}
    }
    
    public void setGoolPlayServiceLogged(boolean bLogged){
    	bDebug = bLogged;
    }
    
    /**
     * Launches the resolution UI for the stored failure, and its outcome returns through
     * onActivityResult with code 5001. Paths with no usable resolution disconnect and report
     * failure, while a send failure falls back to a plain connect.
     */
    private void setTryResolution() {
    	// not inited
    	if(bInited == false)
    		return ;
    	
    	// already trying
    	if(bTryingResolve){
			LogPrint("Already try for resolve!");
			return ;
    	}
    	
    	// no connectionResult
    	if(mConnectionResult == null){
			LogPrint("No Connect Result.");
			setGooglePlayServiceDisconnect();
			
	        notifyListenerEvent(false);
			return ;
    	}
    	
    	// has resolution
    	if (mConnectionResult.hasResolution()) {
            try {
    			LogPrint("Try to resolve..");
    			// Set before launching so that further failures arriving while the UI is up are
    			// ignored.
    			bTryingResolve = true;
    			
    			// start resolution
                mConnectionResult.startResolutionForResult(mActivity, CONNECT_RESULT_CAN_RESOLVE);
                
    		}catch (IntentSender.SendIntentException e) {
    			bTryingResolve = false;
    			LogPrint("SendIntentException , try connect");
    			mGoogleApiClient.connect();
    		}catch (Exception e) {
    			bTryingResolve = false;
    			LogPrint("Other Exception");
				setGooglePlayServiceDisconnect();
				
		        notifyListenerEvent(false);
    		}
    	// no resolution ( error code)
    	}else{
    		LogPrint("No has Resolution then fail.");
			setGooglePlayServiceDisconnect();
			
	        notifyListenerEvent(false);
    	}
    }

    /************************ call back ************************/
    @Override
    public void onConnected(Bundle connectionHint){
    	LogPrint("onConnected");
    	
    	// reset connectionResult
    	// reset auto login
    	mConnectionResult = null;
    	bAutoLogin = false;
		setGooglePlayServiceStatus(GPS_STATUS_CONNECTED);
		
        notifyListenerEvent(true);
        // Registered on each connection so onQuestCompleted fires for quests finished while
        // connected.
        Games.Quests.registerQuestUpdateListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause){
    	LogPrint("onConnectionSuspended : " + cause);
    	
    	setGooglePlayServiceDisconnect();
    }

    /************************ call back ************************/
    protected void onDestroy(){
    	LogPrint("onDestroy");
    	setGooglePlayServiceDisconnect();
    }
    
    /************************ init ************************/
    /*
     * Init activity.
     */
    public void InitGooglePlayServiceActivity(Activity activity, ConnectListener listener){
    	// Must run before the other public methods, which return early until bInited is true;
    	// missing Play services or a failure to build the client leaves bInited false.
    	mConnectListener 		= listener;
        mActivity 	= activity;
        bAutoLogin 	= false;
        mClaimMilestoneResultCallback = new ResultCallback<Quests.ClaimMilestoneResult>() {
			@Override
			public void onResult(Quests.ClaimMilestoneResult result) {
				onMilestoneClaimed(result);
			}
		};
        
    	// The status stays disconnected during the first silent connect; only
    	// setGooglePlayServiceConnect sets connecting, which onActivityResult checks for.
    	setGooglePlayServiceStatus(GPS_STATUS_DISCONNECTED);
    	
    	// not supported.
    	if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS){
			LogPrint("Service not available.");
			bInited = false;
		// try create.
    	}else{
			try{
				mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Games.API).addScope(Games.SCOPE_GAMES)
					.build();
				// try connect
		        mGoogleApiClient.connect();
				
		    	LogPrint("Init Success");
				bInited = true;
			
			}catch(Exception e){
				LogPrint("Create Failed");
				mGoogleApiClient = null;
				bInited = false;
			}
    	}
    }
    
    /************************ debug ************************/
    private void LogPrint(String str){
    	if(bDebug)
    		Log.i("GooglePlayService", str);
    }
    
    /************************ status ************************/
    private void setGooglePlayServiceStatus(int nStatus){
        nClientStatus = nStatus;
    }

    /**
     * Does nothing when no listener was given to InitGooglePlayServiceActivity.
     */
    private void notifyListenerEvent(boolean bSuccess){
        if(mConnectListener == null)
            return;

        if(bSuccess)
        	mConnectListener.onSuccess();
        else
        	mConnectListener.onFailed();
    }
    
    /************************ activity result ************************/
    public void onActivityResult(int nRequestCode, int nResultCode, Intent intent){
    	// Cleared first for any request code, so a new resolution can start even when this result
    	// is ignored.
    	bTryingResolve = false;
    	LogPrint("result :" + nRequestCode + ", " + nResultCode);
    	
    	if(bInited == false){
			LogPrint("canceled.. not Init");
    		return ;
    	}
    	
    	// type
    	if(nRequestCode == CONNECT_RESULT_CAN_RESOLVE ){
    		// check work.
    		if(nClientStatus != GPS_STATUS_CONNECTING){
    			LogPrint("canceled.. not GPS_STATUS_CONNECTING");
				return ;
    		}
    		
    		// check 
    		boolean bResolved = true;

    		// RESULT_OK and 10001 lead to a reconnect; a cancel or any other code reports failure
    		// to the listener.
    		if (nResultCode == Activity.RESULT_OK) {
				bResolved = true;
    		} else if (nResultCode == Activity.RESULT_CANCELED) {
				bResolved = false;
			} else if (nResultCode == 10001) {
				bResolved = true;
			} else {
				bResolved = false;
			}
    		
    		if(bResolved){
    			mGoogleApiClient.connect();
    		
    		}else{
    			notifyListenerEvent(false);
    		}
    		
    	}else if(	nRequestCode == CONNECT_RESULT_LEADERBOARD 
    			|| 	nRequestCode == CONNECT_RESULT_ACHIEVEMENT 
    			|| 	nRequestCode == CONNECT_RESULT_QUEST ){
    		if(nResultCode == 10001){	// RESULT_RECONNECT_REQUIRED
    			LogPrint("Sign out!!");
    			setGooglePlayServiceDisconnect();
    			
    		}
    	}
    }

    /************************ connect & disconnect ************************/    
    public void setGooglePlayServiceConnect(){
    	if(bInited == false){
			LogPrint("setGooglePlayServiceConnect canceled.. not Init");
    		return ;
    	}
    	
    	// Already signed in counts as success, and the listener hears it at once.
    	if(getGooglePlayServiceSigned()){
			LogPrint("Connect failed - already Connected");
	        notifyListenerEvent(true);
    		return ;
    	}
    	
    	if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS){
			LogPrint("Connect failed - not supported.");
			notifyListenerEvent(false);
			return ;
		}
    	
    	if(bInited == false){
			LogPrint("Connect failed - not inited");
			notifyListenerEvent(false);
			return ;
		}
    	
    	setGooglePlayServiceStatus(GPS_STATUS_CONNECTING);
		
		// try connect
		if(mConnectionResult == null){
			bAutoLogin = true;
	        mGoogleApiClient.connect();
		
		// try resolution
		}else{
			bAutoLogin = true;
			setTryResolution();
		}
		
		LogPrint("Try for Connect..");
    }
    
    public void setGooglePlayServiceDisconnect(){
    	if(bInited == false){
			LogPrint("setGooglePlayServiceDisconnect canceled.. not Init");
    		return ;
    	}
    	
    	if(mGoogleApiClient == null){
			LogPrint("Disconnect failed - mGoogleApiClient is null.");
			return ;
		}
    	
        if(getGooglePlayServiceSigned() == false) {
    		LogPrint("Disconnect warnning - not signed");
        }
        
        // Runs even when not signed in, such as for a client still connecting, and the status then
        // resets to disconnected.
        mGoogleApiClient.disconnect();
        setGooglePlayServiceStatus(GPS_STATUS_DISCONNECTED);
        
        LogPrint("Disconnect");
    }
    
    /************************ getter ************************/
    public boolean getGooglePlayServiceSigned(){
    	// The status check runs first, and bInited is true only once the client was built, so
    	// isConnected is reached only with a built client.
    	return      ((nClientStatus == GPS_STATUS_CONNECTED) 
    				&& (bInited == true) 
    				&& (mGoogleApiClient.isConnected() == true));
    }
    
    public int getGooglePlayServiceStatus(){
    	return nClientStatus;
    }

    public boolean getGooglePlayServiceInited(){
    	return bInited;
    }
    
    /************************ sign out ************************/
    public void setGooglePlayServiceSignOut(){
    	// Unlike setGooglePlayServiceDisconnect, this does nothing unless signed in; its only
    	// action is that disconnect.
    	if(bInited == false){
			LogPrint("setGooglePlayServiceSignOut canceled.. not Init");
    		return ;
    	}
    	
    	if(getGooglePlayServiceSigned() == false){
			LogPrint("SignOut failed - not signed");
    		return ;
    	}
    	
        if(mGoogleApiClient == null)
        	return ;
        
    	// disconnect, status change
    	setGooglePlayServiceDisconnect();
    	LogPrint("SignOut..");
    }
    
    /************************ show board ************************/
    public void showGooglePlayServiceBoard(int nType, String szIdentify){
    	LogPrint("show type: " + nType);
    	
    	if(bInited == false){
			LogPrint("showGooglePlayServiceBoard canceled.. not Init");
    		return ;
    	}
    	
    	if(getGooglePlayServiceSigned() == false){
			LogPrint("ShowBoard failed - not signed");
    		return ;
    	}
	
    	// Each screen is started with its own request code so that its result is routed in
    	// onActivityResult.
    	switch(nType){
	    	case BOARD_TYPE_LEADERBOARD:
				// A null szIdentify opens the full leaderboard list rather than a single board;
				// quests below follow the same rule.
				if(szIdentify == null){
					mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), CONNECT_RESULT_LEADERBOARD);
				}else{
					mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, szIdentify), CONNECT_RESULT_LEADERBOARD);
				}
				break;
	    		
	    	case BOARD_TYPE_ACHIEVEMENT:
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), CONNECT_RESULT_ACHIEVEMENT);
				break;
				
	    	case BOARD_TYPE_QUEST:
	    		
	    		if(szIdentify == null){
					int[] questSelection = new int[]{2, 1, 4, 3, 6, 5};
					mActivity.startActivityForResult(Games.Quests.getQuestsIntent(mGoogleApiClient, questSelection), CONNECT_RESULT_QUEST);
				}else{
					mActivity.startActivityForResult(Games.Quests.getQuestIntent(mGoogleApiClient, szIdentify), CONNECT_RESULT_QUEST);
				}
        		break;
    		default:
    			break;
    	}
    }

    /************************ event & achievement & leader board ************************/
    public void setGooglePlayServiceSubmit(int nType, String szIdentify, long value){
    	if(bInited == false){
			LogPrint("setGooglePlayServiceSubmit canceled.. not Init");
    		return ;
    	}

    	if(getGooglePlayServiceSigned() == false){
			LogPrint("submit failed - not signed");
    		return ;
    	}
    	
    	switch(nType){
	    	case BOARD_TYPE_LEADERBOARD:
	    		LogPrint("leader board submit- id:" + szIdentify + ", value :" + value);
	    		
	            Games.Leaderboards.submitScore(mGoogleApiClient, szIdentify, value);
	            break;
	    		
	    	case BOARD_TYPE_ACHIEVEMENT:
	    		LogPrint("achievement submit- id:" + szIdentify);
	    		
	    		// value is ignored here, and the achievement is unlocked outright.
	    		Games.Achievements.unlock(mGoogleApiClient, szIdentify);
	    		break;
	    		
	    	// The long value is cast to int for the event increment, so values beyond the int
	    	// range wrap.
	    	case BOARD_TYPE_QUEST:
	    		LogPrint("event increment- id:" + szIdentify + ", value :" + value);
	    		
	    		// Increment an event.
	    		// This will automatically update the held quest's
	    		// progress.
	    		Games.Events.increment(mGoogleApiClient, szIdentify, (int)value);
	    		
	    		break;
    		default:
    			break;
    	}
    }
    
    /************************  Soccerspirits  ***********************/ 
    public void onMilestoneClaimed(Quests.ClaimMilestoneResult result) {
    	LogPrint("Quest reward was claimed.");
        // Only successful claims reach MainActivity, through SendMessageToUnity with the quest ID.
        if (result.getStatus().isSuccess()) {
        	if(mMainActivity != null)
        	{
  				LogPrint("Completed Quest ID - " + result.getQuest().getQuestId());
            	mMainActivity.SendMessageToUnity("GooglePlayManager", "ClaimQuestReward", result.getQuest().getQuestId());        		
        	}
        } else {
        	LogPrint("Reward was not claimed due to error.");
        }
    }

    /************************  Soccerspirits  ***********************/
    @Override
   public void onQuestCompleted(Quest quest) {
    	LogPrint("You successfully completed quest " + quest.getName());
     	// Claims the quest's current milestone right away; the result goes to onMilestoneClaimed
     	// through the callback built in InitGooglePlayServiceActivity.
     	Games.Quests.claim(mGoogleApiClient, quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId()).setResultCallback(mClaimMilestoneResultCallback);
    }

}
