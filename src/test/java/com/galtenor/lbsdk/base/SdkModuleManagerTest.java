/*
 * Robolectric tests that fix how SdkModuleManager installs, versions and loads the must, main and
 * vm jars in the app's .lebiansdk folder. Each test gets a fresh manager and reads results from
 * disk, from the lebian_module_base and lebian_base preference files, from started-service intents
 * and from the static loader fields. Downloads are staged under new/must, new/main or new/vm. The
 * assets carry distinct versions, so copying one asset under another jar's name makes each install
 * traceable by its number.
 */
package com.galtenor.lbsdk.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.lbsdk.preferences.PreferencesHelper;

import dalvik.system.DexClassLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

// the test assets lbmust.jar, lbsdk.jar and lbvmrt.jar hold versions 3, 5 and 7
@RunWith(RobolectricTestRunner.class)
public class SdkModuleManagerTest {
    private Application app;
    private File sdkDir;
    private SdkModuleManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Expected paths in every test are built from this folder under the app's data directory.
        sdkDir = new File(app.getApplicationInfo().dataDir, ".lebiansdk");
        // Without this reset getInstance could hand back a manager left over from an earlier test.
        field("instance").set(null, null);
        manager = SdkModuleManager.getInstance(app);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = SdkModuleManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private SharedPreferences modulePrefs() {
        return app.getSharedPreferences("lebian_module_base", Context.MODE_PRIVATE);
    }

    /**
     * Copies an asset to a path under sdkDir, making parent folders; REPLACE_EXISTING lets it
     * overwrite a jar already unpacked.
     */
    private void copyAsset(String asset, String path) throws IOException {
        File f = new File(sdkDir, path);
        f.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open(asset)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private int installedVersion(String jar) {
        return BaseUtil.getInstance(app).readJarVersion(new File(sdkDir, jar).getPath());
    }

    /**
     * A first init must unpack all three jars at their asset versions, create a marker file named
     * after the APK's modification time, store that time as lastVersionSdk and set reinstalled.
     */
    @Test
    public void initOnFirstStartUnpacksJarsAndMarksReinstall() throws IOException {
        manager.init();
        assertEquals(Arrays.asList(3, 5, 7),
                Arrays.asList(installedVersion("lbmust.jar"), installedVersion("lbsdk.jar"), installedVersion("lbvmrt.jar")));
        long apkTime = new File(app.getPackageResourcePath()).lastModified();
        assertTrue(new File(sdkDir, String.valueOf(apkTime)).exists());
        assertEquals(apkTime, app.getSharedPreferences("lebian_base", Context.MODE_PRIVATE).getLong("lastVersionSdk", 0));
        assertTrue(modulePrefs().getBoolean("reinstalled", false));

        // A file placed after the first init must survive a second init with the same APK time, so
        // a repeat init may not wipe the folder.
        File kept = new File(sdkDir, "kept");
        kept.createNewFile();
        manager.init();
        assertTrue(kept.exists());
    }

    @Test
    public void initInstallsDownloadedMustJarAndDropsOneThatIsNoZip() throws IOException {
        manager.init();
        // Compiled output and a library folder for the must module are planted, and lbsdk.jar is
        // staged as the must download, so the install reads as a change from 3 to 5.
        new File(sdkDir, "lbmust.dex").createNewFile();
        new File(sdkDir, "liblbmust").mkdirs();
        copyAsset("lbsdk.jar", "new/must/lbmust.jar");
        manager.init();
        assertEquals(5, installedVersion("lbmust.jar"));
        assertFalse(new File(sdkDir, "lbmust.dex").exists());
        assertFalse(new File(sdkDir, "liblbmust").exists());
        assertFalse(new File(sdkDir, "new/must").exists());

        // A download that is no zip, with newmust set to 9, must be deleted, and getMustVer must
        // still give the installed 5 rather than 9.
        File download = new File(sdkDir, "new/must/lbmust.jar");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), "no zip".getBytes());
        PreferencesHelper.putInt(app, "lebian_module_base", "newmust", 9);
        manager.init();
        assertFalse(download.exists());
        assertEquals(5, manager.getMustVer());
    }

    @Test
    public void initInSecondaryProcessOnlyUnpacksMustJar() {
        // The name holds a colon, so RuntimeCheck.check reports a secondary process here.
        ShadowApplication.setProcessName(app.getPackageName() + ":lebian.bugreport");
        manager.init();
        assertArrayEquals(new String[]{"lbmust.jar"}, sdkDir.list());
        assertFalse(modulePrefs().contains("reinstalled"));
    }

    @Test
    public void loadSetsMustClassLoaderOverMustJar() {
        // For the main process name the loader must be a DexClassLoader over sdkDir/lbmust.jar,
        // checked through its description, and LebianSdk.MUST_CL must be the same object.
        manager.load(app.getPackageName());
        assertTrue(SdkModuleManager.MUST_CL instanceof DexClassLoader);
        assertTrue(SdkModuleManager.MUST_CL.toString().contains(new File(sdkDir, "lbmust.jar").getPath()));
        assertSame(SdkModuleManager.MUST_CL, LebianSdk.MUST_CL);

        // A load for the secondary name must build a fresh loader parented to the app's class
        // loader and publish it to LebianSdk too.
        ClassLoader mainLoader = SdkModuleManager.MUST_CL;
        manager.load(app.getPackageName() + ":lebian.bugreport");
        assertNotSame(mainLoader, SdkModuleManager.MUST_CL);
        assertSame(app.getClassLoader(), SdkModuleManager.MUST_CL.getParent());
        assertSame(SdkModuleManager.MUST_CL, LebianSdk.MUST_CL);
    }

    @Test
    public void versionsPreferNewThenDefaultThenDownloadedThenInstalledJar() throws IOException {
        assertEquals(-1, manager.getMainVer());
        manager.init();
        assertEquals(3, manager.getMustVer());
        // The staged vm download at 5 outranks the installed 7, so a download wins even when it is
        // older.
        copyAsset("lbsdk.jar", "new/vm/lbvmrt.jar");
        assertEquals(5, manager.getVMVer());
        // defmain 50 outranks the jars, and newmain 60 then outranks defmain.
        PreferencesHelper.putInt(app, "lebian_module_base", "defmain", 50);
        assertEquals(50, manager.getMainVer());
        PreferencesHelper.putInt(app, "lebian_module_base", "newmain", 60);
        assertEquals(60, manager.getMainVer());
    }

    @Test
    public void saveNewVersionsWritesPrefsAndSdkInfo() throws IOException {
        // Mounted so the info file can be written under Android/data/<package> on external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        manager.setMustVer(2);
        manager.setMainVer(6);
        manager.setVMVer(8);
        // Flags go in as strings: "1" is stored as 1 and "x", not a number, as 0.
        manager.setMainFlag("1");
        manager.setVMFlag("x");
        manager.saveVersions(false);
        assertEquals(6, modulePrefs().getInt("newmain", -1));
        assertEquals(1, modulePrefs().getInt("mainflag", -1));
        assertEquals(0, modulePrefs().getInt("vmflag", -1));
        File info = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/sdkinfo_v2.txt");
        // The info file lists must, main and vm versions one per line, in that order.
        assertEquals(Arrays.asList("2", "6", "8"), Files.readAllLines(info.toPath()));
    }

    @Test
    public void startBaseStartsServiceThatInstallsDownloads() throws IOException {
        // After init, startBase must start BaseService with from=1, and that same intent is then
        // run through the service.
        manager.init();
        manager.startBase();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BaseService.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("from", 0));

        // The version-3 must asset is staged as both main and vm downloads, so the install shows
        // as 5 and 7 dropping to 3.
        copyAsset("lbmust.jar", "new/main/lbsdk.jar");
        copyAsset("lbmust.jar", "new/vm/lbvmrt.jar");
        // Start id 1 and flags 0 reach onStartCommand, which applies the downloads and stops for
        // that id.
        Robolectric.buildService(BaseService.class, intent).create().startCommand(0, 1);
        assertEquals(3, installedVersion("lbsdk.jar"));
        assertEquals(3, installedVersion("lbvmrt.jar"));
    }

    @Test
    public void startBgWaitsForAllJars() throws IOException {
        Bundle bundle = new Bundle();
        bundle.putString("key", "value");
        // No init runs; jars are copied straight into sdkDir, and with two of three present no
        // service may start.
        copyAsset("lbmust.jar", "lbmust.jar");
        copyAsset("lbsdk.jar", "lbsdk.jar");
        manager.startBg(bundle);
        assertNull(shadowOf(app).getNextStartedService());

        // Once lbvmrt.jar is there too, the intent must target BGService in the main package,
        // carry the gameverchk action and copy the bundle's extras.
        copyAsset("lbvmrt.jar", "lbvmrt.jar");
        manager.startBg(bundle);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.gameverchk", intent.getAction());
        assertEquals("com.galtenor.lbsdk.main.BGService", intent.getComponent().getClassName());
        assertEquals("value", intent.getStringExtra("key"));
        assertEquals(app.getPackageName(), intent.getPackage());
    }

    /**
     * mainVersion and vmVersion must survive Java serialization; the copy is inspected through the
     * reflective field helper.
     */
    @Test
    public void serializationKeepsMainAndVmVersions() throws Exception {
        manager.setMainVer(6);
        manager.setVMVer(8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(manager);
        }
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(6, field("mainVersion").get(copy));
        assertEquals(8, field("vmVersion").get(copy));
    }
}
