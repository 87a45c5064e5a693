/*
 * Checks SettingsActivity through what it shows and what it asks Android to do. On first launch it
 * requests permission to post notifications and routes its two buttons to the listener settings
 * and the account screen. A listener entry for this package switches the text to automatic
 * protection. The consent switch writes and then clears the remote-analysis consent.
 */
package br.com.zenberel;

import static br.com.zenberel.Views.find;
import static br.com.zenberel.Views.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import br.com.zenberel.protection.ProtectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test public void localProtectionOpensListenerSettingsAndAccountAndAsksForAlerts() {
        // setup brings the activity to resumed, so the permission request read below has already
        // been made.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        View root = activity.findViewById(android.R.id.content);
        assertTrue(shows(root, "Proteção local ativa"));
        // The last permission request must hold exactly POST_NOTIFICATIONS.
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        find(root, "Ativar proteção automática").performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own started intent.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        find(root, "Minha conta de proteção").performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void automaticProtectionWhenThisPackageHoldsNotificationAccess() {
        // This first activity only supplies a content resolver and the package name.
        SettingsActivity before = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The setting is a colon-separated list of component names; another package's listener
        // comes first, so the match has to come from the second entry.
        Settings.Secure.putString(before.getContentResolver(), "enabled_notification_listeners",
            "com.other/.Listener:" + before.getPackageName() + "/.protection.ScamNotificationListener");
        // A new activity reads the setting when it is created; the earlier one was built before
        // the value was written.
        View root = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(android.R.id.content);
        assertTrue(shows(root, "Proteção automática ativa"));
        assertTrue(find(root, "Gerenciar acesso às notificações") != null);
    }

    @Test public void consentSwitchWritesTheConsent() {
        View root = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(android.R.id.content);
        Switch consent = (Switch) find(root, "Análise avançada: envia só um trecho minimizado, sem dados pessoais");
        // Each click flips the switch: the first turns consent on and the second turns it off, and
        // ProtectionState is read after each.
        consent.performClick();
        assertTrue(ProtectionState.hasRemoteConsent(root.getContext()));
        consent.performClick();
        assertEquals(false, ProtectionState.hasRemoteConsent(root.getContext()));
    }
}
