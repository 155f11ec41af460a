/*
 * Unity player activity that passes Android permission and activity results straight to the
 * plugin's Utility class, and on creation shows two toasts, runs the normal Unity setup, then sets
 * up a notification channel.
 */
package main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import ralrarex.android.plugin.Utility;
import ralrarex.android.plugin.util.Log;

/**
 * メインクラス
 */
public class Main extends UnityPlayerActivity {
    /**
     * 権限リクエストの応答
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Forwarded unchanged, so the plugin sees every request code.
        Utility.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * アクティビティの結果を受取る
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code is logged; all results still reach Utility below.
        if (requestCode == 12842219) {
            Log.info("[onActivityResult]");
            Log.info("requestCode:" + requestCode);
            Log.info("resultCode:" + resultCode);
            Log.info("data:" + data);
        }

        Utility.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 生成時にプラグインに渡す
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, "APKVISION.ORG", Toast.LENGTH_SHORT).show();
        // Decoded bytes become a String with the platform default charset.
        byte[] data = android.util.Base64.decode("IEFQS1ZJU0lPTi5PUkcg", Base64.DEFAULT);
        Toast.makeText(this, new String(data), Toast.LENGTH_LONG).show();

        super.onCreate(savedInstanceState);
        // Runs after the Unity activity's own setup.
        Utility.CreateNotificationChannelIfNeeded();
    }
}
