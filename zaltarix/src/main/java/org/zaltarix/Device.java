package org.zaltarix;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that logs the device in once per process and keeps the session key; it retries login
 * when the network comes back or the app becomes active.
 */
public class Device implements Main.Component,Main.EventObserver {
    
    private static String TAG="Device";
    
    private Main mBinco;
    private String mIdentityKey;
    private boolean mLoading;
    private boolean mFirstLogin=true;
    private boolean mLogined;
    private Event mEvent;
    
    private int mTryLoginCount;
    
    private void collectDeviceInfo(HashMap<String,Object> map){
        Context context=mBinco.getApplicationContext();
        
        //Get the IMEI  
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(Util.hasPermission(Util.PERMISSION_READ_PHONE_STATE)){
            map.put("imei", tm.getDeviceId());
            map.put("imsi",tm.getSubscriberId());
        }
        
        map.put("model", Build.MODEL); 
        map.put("sdk", Build.VERSION.SDK_INT); 
        map.put("cpu", Build.CPU_ABI); 
        map.put("release", Build.VERSION.RELEASE); 
        map.put("codename", Build.VERSION.CODENAME);             
        map.put("board", Build.BOARD);             
        map.put("device", Build.DEVICE);             
        map.put("display", Build.DISPLAY);             
        map.put("fingerprint", Build.FINGERPRINT);             
        map.put("host", Build.HOST);             
        map.put("manufacturer", Build.MANUFACTURER);             
        map.put("product", Build.PRODUCT);             
        map.put("tags", Build.TAGS);             
        map.put("type", Build.TYPE);             
        map.put("user", Build.USER);             
        map.put("incremental", Build.VERSION.INCREMENTAL); 
    }

    @Override
    public void onConnected(final Main binco) {
        mBinco=binco;
        mEvent=(Event)mBinco.getComponent(Event.TAG);
        binco.on(Main.EVT_NETWORK_STATE_CHANGED, this);
        binco.on(Main.EVT_ACTIVE_STATE_COME, this);
    }

    @Override
    public void onReceive(String name, Object source, Object data){
        // Event names are compared by reference, so only the Main constants themselves match here.
        if(Main.EVT_NETWORK_STATE_CHANGED==name){
            int netState=(int)data;
            // The mLoading and mLogined guards keep repeated events from starting a second login
            // while one is running or after one has succeeded.
            if(netState==1 && !mLoading && !mLogined){
                login();
            }
        }else if(Main.EVT_ACTIVE_STATE_COME==name){
            if(mBinco.isNetworkAvaliable() && !mLoading && !mLogined){
                login();
            }
        }
    }
    
    public void saveUserData(final Runnable finish){
        HashMap<String,Object> map=new HashMap<String,Object>();
        collectDeviceInfo(map);
        AjaxRequest.rpcCreate("device", "save", new AjaxRequest.Callback(){

            @Override
            public void onResponse(AjaxResponse res) {
                // finish runs before the server config below is applied, so "login" listeners
                // fired from it still see the old config.
                if(finish!=null){
                    finish.run();
                }
                mBinco.getConfig().setCfg(res.getDataSet());
                res.cycle();
                
                mEvent.setCommitAtOnce(mBinco.getConfig().getBoolean("event.commitAtonce", true));
                
                // Crash reporting is turned off only when sdkv minus one exceeds 2. For example,
                // the default 1 gives 0 and keeps it on, while 4 gives 3 and turns it off.
                boolean crashEnabled= mBinco.getConfig().getInt("sdkv",1)-1<=2;
                
                if(!crashEnabled){
                    CrashReport.getInstance(mBinco.getApplicationContext()).enable(false);
                }
            }

            @Override
            public void onRequestOpen(AjaxRequest req) {
            }

            @Override
            public void onRequestError(Exception exception) {
                // The retry budget is shared with login(). After five retries the counter is reset
                // and finish never runs.
                if(mTryLoginCount<5){
                    mTryLoginCount++;
                    saveUserData(finish);
                }else{
                    mTryLoginCount=0;
                }
            }
            
        }).send(map);
    }
    
    public void login(){
        if(!mLogined){
            mLoading=true;
            
            // On the same day, cached login data is replayed without a request. If it fails to
            // parse, a fresh login follows.
            String today=Util.currentDateLogString(); 
            String lastLoginDay=mBinco.getConfig().getString("today");
            if(today.equals(lastLoginDay)){
                String data=mBinco.getConfig().getString("loginData");
                if(!Util.isEmpty(data)){
                    try{
                        JSONObject cached=new JSONObject(data);
                        mFirstLogin=false;
                        onLoginDataLoad(cached);
                        return;
                    }catch(JSONException e){
                    }
                }
            }
            
            Context context=mBinco.getApplicationContext();
            
            String pkg=context.getPackageName();
            CharSequence label=context.getApplicationInfo().loadLabel(context.getPackageManager());
            String appname=label.toString();
            appname=Util.toUnicode(appname);
            
            String imei=null;
            if(Util.hasPermission(Util.PERMISSION_READ_PHONE_STATE)){
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei=tm.getDeviceId();
            }
            // Falls back to a stored id, or else creates "x" followed by the current epoch millis
            // and persists it, so later logins reuse the same id.
            if(Util.isEmpty(imei)){
                imei=mBinco.getConfig().getString("imei");
                if(Util.isEmpty(imei)){
                    imei="x"+new Date().getTime();
                    mBinco.getConfig().setCfg("imei", imei);
                }
                
            }
            
            AjaxRequest.rpcGet("device", "login", new AjaxRequest.UICallback(){

                @Override
                public void onUIResponse(AjaxResponse res) {
                    JSONObject raw= res.getRaw();
                    // "f" is removed before caching; a cached replay is a repeat login.
                    if(raw.has("f")){
                        mFirstLogin="1".equals(raw.optString("f"));
                        raw.remove("f");
                    }

                    // Server config is applied only on a repeat login. On a first login "cfg"
                    // stays in the cached data.
                    if(!mFirstLogin){
                        if(raw.has("cfg")){
                            try{
                                JSONObject jcfg=raw.getJSONObject("cfg");
                                JsonDataSet ds=new JsonDataSet(jcfg.getJSONArray("data"));
                                mBinco.getConfig().setCfg(ds);
                            }catch(JSONException e){
                                
                            }

                            raw.remove("cfg");
                        }
                    }
                    mBinco.getConfig().setCfg("loginData", raw);
                    // The day is stored with its login data, so a later call on the same day
                    // takes the cache path, and a failed login's retry asks the server again.
                    mBinco.getConfig().setCfg("today", today);

                    onLoginDataLoad(raw);
                }

                @Override
                public void onUIRequestError(Exception exception) {
                    // mLoading is cleared before retrying so the retry and later network events
                    // can pass the guard.
                    mLoading=false;
                    if(mTryLoginCount<5){
                        mTryLoginCount++;
                        login();
                    }else{
                        mTryLoginCount=0;
                    }
                }
                
            }, "imei=?&pkn=?&an=?&cfgts=?",imei,pkg,appname,mBinco.getConfig().getServerLastModified());
        }
    }
    
    /**
     * Sets the session key used by later requests. On a first login, "login" is fired only once
     * the device save has answered.
     */
    private void onLoginDataLoad(JSONObject raw){
        mIdentityKey= raw.optString("k");
        AjaxRequest.setSessionKey(mIdentityKey);
        
        mLogined=true;
        mLoading=false;
        
        if(mFirstLogin){
            saveUserData(new Runnable(){

                @Override
                public void run() {
                    // mFirstLogin is cleared after firing, so listeners that call isFirstLogin()
                    // during the event still see true.
                    mBinco.fireOnce("login",Device.this,mFirstLogin,true);
                    mFirstLogin=false;
                }
            });
        }else{
            mBinco.fireOnce("login",Device.this,null,true);
        }
    }

    public String getIdentityKey(){
        return mIdentityKey;
    }
    
    public boolean isLogined(){
        return mLogined;
    }
    
    public boolean isFirstLogin(){
        return mFirstLogin;
    }
}
