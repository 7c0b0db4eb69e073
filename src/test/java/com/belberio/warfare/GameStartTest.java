/*
 * Checks one plain launch: the activity shows the Cocos2dx GL view, asks for sensor portrait, runs
 * full screen and creates SpeechHelper. It also checks that the SDK it configured logs a guest in
 * and answers Lua.
 */
package com.belberio.warfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;

public class GameStartTest extends GameRun {
    @Test
    public void gameStartShowsEngineViewAndReachesGateway() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine's GL view is the content view's first child.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(SpeechHelper.Instance);

        // The SDK was given the gateway and the login callback: a guest login reaches Lua.
        AppActivity.showLoginMenu(7);
        waitForView(R.id.imgLoginGuest);
        click(R.id.imgLoginGuest);
        waitUntil("the login", () -> lua().size() == 2);
        // Handler 7 gets the guest's fields and a token, and is then released.
        assertTrue(lua().get(0), lua().get(0).matches("callLuaFunctionWithString\\(7, 10001###yw10001###\\w+\\)"));
        assertEquals("releaseLuaFunction(7)", lua().get(1));
    }
}
