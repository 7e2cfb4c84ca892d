/*
 * Boots the app as Robolectric builds it from the manifest, then checks in one test the package
 * name, that the launcher opens MainActivity, the native modules JavaScript would see and the raw
 * CA resource.
 */
package com.daldavo.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifestWithEveryModuleAndTheBrokerCa() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals("com.daldavo.drivers", app.getPackageName());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        // JsSide.modules keeps the order in which the packages create their modules, so this
        // string pins both the names and their order.
        Map<String, ?> modules = JsSide.modules(app, JsSide.context(app));
        assertEquals("[LocationModule, BackgroundApp, SystemOverlayPermission, DeviceInfoModule, MyMQTT, FloatingNotificationModule]",
                modules.keySet().toString());

        try (InputStream in = app.getResources().openRawResource(R.raw.ca)) {
            X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // getBasicConstraints is -1 for a certificate that is not a CA, so any value from 0 up
            // means a CA certificate.
            assertTrue(ca.getBasicConstraints() >= 0);
        }
    }
}
