/*
 * Extends Unity's player activity: onCreate creates one SohaSDK instance, and the activity result,
 * new intents and the destroy, resume and pause calls are forwarded to it. PlatformState.init
 * copies the public static mSohaSDK, so onCreate must run before that init.
 */
package com.lk.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import vn.soha.game.sdk.SohaSDK;

public class MainActivity extends UnityPlayerActivity {
    
    public static SohaSDK mSohaSDK = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MainActivity.mSohaSDK = new SohaSDK(this);
    }
    
    // 将Activity结果转发给SohaSDK
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // mSohaSDK is assigned in onCreate, which precedes these callbacks, so each forward
        // assumes it is non-null.
        MainActivity.mSohaSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        MainActivity.mSohaSDK.onDestroy();
    }
    
    @Override   
    protected void onResume() {
        super.onResume();
        
        MainActivity.mSohaSDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Also hides the floating button that a successful login shows.
        MainActivity.mSohaSDK.onPause();

        //隐藏MysohaButton
        SohaSDK.hideMysohaButton();
    }
    
    //sdkbegin
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MainActivity.mSohaSDK.onNewIntent(intent);

        if(intent.getExtras() != null)
        {
            // Logs only whether the token extra is present, never its value.
            String accesstoken = intent.getExtras().getString("vcc.com.sohagame.EXTRA_TOKEN");
            Log.e("stk","accesstoken received=" + (accesstoken != null));

        }
    }

    //sdkend
}
