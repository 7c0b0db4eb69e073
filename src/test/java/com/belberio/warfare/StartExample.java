package com.belberio.warfare;

import org.junit.Test;

/**
 * The start: the game launches under Robolectric against the gateway stand-in, and the Lua
 * scripts' part is played: open the login menu, press the guest icon, print what Lua received.
 * Run it with: mvn -q test -Dtest=StartExample
 */
public class StartExample extends GameRun {
    @Test
    public void start() {
        AppActivity.showLoginMenu(1);
        waitForView(R.id.imgLoginGuest);
        click(R.id.imgLoginGuest);
        waitUntil("the login", () -> lua().size() >= 2);
        System.out.println("Lua received: " + lua());
    }
}
