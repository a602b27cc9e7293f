/*
 * Keeps three jar modules (must, main and vm) in a hidden directory under the app's data dir. It
 * copies them from the apk's assets, promotes downloaded copies from a "new/<module>" staging
 * directory over the active ones, and builds a class loader for the must jar. init() runs the
 * apk-change check and reseeds the jars, and load() needs the must jar to be in place. Version
 * numbers are cached in fields and saved to the "lebian_module_base" preferences: "def*" keys for
 * bundled jars, "new*" keys for downloaded ones. They are also copied to a text file on external
 * storage.
 */
package com.galtenor.lbsdk.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.lbsdk.common.ClassLoaderFactory;
import com.galtenor.lbsdk.common.RuntimeCheck;
import com.galtenor.lbsdk.common.SdkLog;
import com.galtenor.lbsdk.preferences.PreferencesHelper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.zip.ZipFile;

public class SdkModuleManager implements Serializable {
    /**
     * Process-wide singleton; only the first call to getInstance decides which Context is kept.
     */
    private static SdkModuleManager instance = null;
    private Context context;
    private int mainVersion;
    private int vmVersion;
    private String dataDir;
    private String sdkDir;
    private String externalDir;
    public static final String MAIN_JAR = "lbsdk.jar";
    public static final String VM_JAR = "lbvmrt.jar";
    public static final String MUST_JAR = "lbmust.jar";
    /**
     * Set by load() and also copied into LebianSdk.MUST_CL; it keeps its previous value (null at
     * first) when no must jar exists.
     */
    public static ClassLoader MUST_CL;
    /**
     * The three flags are parsed by the set*Flag methods and only written out by
     * saveVersions(false).
     */
    private int vmFlag;
    private int mainFlag;
    private int mustFlag;
    private int mustVersion;

    /**
     * Every path is derived from the app's data directory, and sdkDir ends with a slash so file
     * names can be appended directly, e.g. dataDir "/data/data/x" gives
     * "/data/data/x/.lebiansdk/lbsdk.jar".
     */
    private SdkModuleManager(Context ctx) {
        this.context = ctx;
        this.dataDir = this.context.getApplicationInfo().dataDir;
        // Relative to the external storage root, which saveVersions prepends.
        this.externalDir = "/Android/data/" + this.context.getApplicationInfo().packageName;
        this.sdkDir = this.dataDir + "/.lebiansdk/";
    }

    /**
     * Synchronizing on the class makes concurrent first calls create a single instance; the ctx of
     * every later call is ignored.
     */
    public static SdkModuleManager getInstance(Context ctx) {
        synchronized (SdkModuleManager.class) {
            if (instance == null)
                instance = new SdkModuleManager(ctx);
        }
        return instance;
    }

    public void init() {
        // When RuntimeCheck.check() holds, only a missing must jar is restored and nothing else
        // happens; when it doesn't, the full reinstall check runs.
        if (RuntimeCheck.check() && !mustExists()) {
            extractAssets(true);
        } else if (!RuntimeCheck.check()) {
            boolean bReinstall = false;

            // a marker named after the apk's modification time; a missing marker means the apk changed
            long lastUpdateTime = new File(context.getPackageResourcePath()).lastModified();
            // For example, an apk modification time of 1700 gives the marker ".lebiansdk/1700"; a
            // new apk has a different time, so no marker with that name exists.
            File flagFile = new File(sdkDir, String.valueOf(lastUpdateTime));
            if (!flagFile.exists()) {
                SdkLog.log("LBSMC", "reinstalled");
                bReinstall = true;
                // delete old files
                BaseUtil.deleteFile(new File(sdkDir));
                try {
                    flagFile.getParentFile().mkdirs();
                    flagFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Records the apk timestamp under "lastVersionSdk" in the "lebian_base"
                // preferences.
                BaseUtil.PrefsEditor editor = new BaseUtil.PrefsEditor(context, "lebian_base");
                editor.putLong("lastVersionSdk", lastUpdateTime);
            }

            // all jars are copied from assets if the must jar is missing
            if (!mustExists()) {
                // After a wipe the must jar is always gone, so a reinstall always takes this
                // branch and reseeds all three jars.
                extractAssets(false);
            } else {
                // check if must jar has been overwriten by new version
                installDownloadedJar(MUST_JAR);
            }

            if (bReinstall) {
                // Clearing leaves only the "reinstalled" flag in this store, so the get*Ver
                // lookups find no "new*" or "def*" key and fall back to reading versions from the
                // jars.
                PreferencesHelper.clear(context, "lebian_module_base");
                PreferencesHelper.putBoolean(context, "lebian_module_base", "reinstalled", true);
            }
        }
    }

    /**
     * Must jar first; each install catches its own exceptions, so one failed module doesn't stop
     * the others.
     */
    protected void applyDownloadedJars() {
        installDownloadedJar(MUST_JAR);
        installDownloadedJar(MAIN_JAR);
        installDownloadedJar(VM_JAR);
    }

    /**
     * Any name other than the main or vm jar maps to "must".
     */
    private String moduleDirOf(String name) {
        return name.equals(MAIN_JAR) ? "main" : (name.equals(VM_JAR) ? "vm" : "must");
    }

    /**
     * Moves, for example, ".lebiansdk/new/main/lbsdk.jar" to ".lebiansdk/lbsdk.jar", and does
     * nothing when no staged file exists.
     */
    private void installDownloadedJar(String name) {
        String module = moduleDirOf(name);
        File jarFile = new File(sdkDir + "new/" + module, name);
        if (jarFile.exists()) {
            try {
                // Opening the file as a zip checks it; a corrupt or partial download throws here,
                // before the active jar is touched.
                new ZipFile(jarFile).close();
                File destJarFile = new File(sdkDir, name);
                if (destJarFile.exists()) {
                    destJarFile.delete();

                    // delete old dex file
                    File oldDex = new File(destJarFile.getPath().substring(0, destJarFile.getPath().lastIndexOf('.')) + ".dex");
                    if (oldDex.exists()) {
                        SdkLog.log("LBSMC", "remove " + oldDex.getPath());
                        oldDex.delete();
                    }

                    // delete old lib files
                    String libDir = sdkDir + "lib" + name.substring(0, name.indexOf('.'));
                    BaseUtil.deleteFile(new File(libDir));
                }
                jarFile.renameTo(destJarFile);

                // delete "new" dir
                BaseUtil.deleteFile(new File(sdkDir + "new/" + module));
            } catch (Exception e) {
                // A rejected download is deleted and its "new<module>" version key removed, so the
                // get*Ver lookups stop reporting it.
                jarFile.delete();
                PreferencesHelper.remove(context, "lebian_module_base", "new" + module);
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the loader with the jar's own directory as the optimized-output directory,
     * "liblbmust" as the native library path and the app's class loader as parent.
     */
    public void load(String processName) {
        if (!mustExists()) {
            extractAssets(true);
        }
        File mustJar = new File(sdkDir, MUST_JAR);
        if (mustJar.exists()) {
            String libDir = mustJar.getParent() + "/lib" + MUST_JAR.substring(0, MUST_JAR.indexOf('.'));
            // Only a process whose name ends in ":lebian.bugreport" gets a loader from
            // ClassLoaderFactory; every other process gets a plain DexClassLoader.
            if (processName.endsWith(":lebian.bugreport")) {
                MUST_CL = ClassLoaderFactory.create(mustJar.getPath(), mustJar.getParent(), libDir, context.getClassLoader(), false, false);
            } else {
                MUST_CL = new DexClassLoader(mustJar.getPath(), mustJar.getParent(), libDir, context.getClassLoader());
            }
            LebianSdk.MUST_CL = MUST_CL;
        }
    }

    /**
     * Lookup order: the "newmain" pref, the "defmain" pref, the version read from the staged jar,
     * then from the active jar; the first value other than -1 wins. Returns -1 when neither jar
     * file exists, and caches the result in mainVersion.
     */
    public int getMainVer() {
        int version = -1;
        if (new File(sdkDir + "new/main/", MAIN_JAR).exists() || mainExists()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", "newmain", -1);
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", "defmain", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + "new/main/" + MAIN_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + MAIN_JAR, true);
            }
        }
        mainVersion = version;
        return version;
    }

    /**
     * Changes only the cached field, which is persisted by the next saveVersions call.
     */
    public void setMainVer(int version) {
        mainVersion = version;
    }

    /**
     * Same lookup order as getMainVer, using the vm keys and paths.
     */
    public int getVMVer() {
        int version = -1;
        if (new File(sdkDir + "new/vm/", VM_JAR).exists() || vmExists()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", "newvm", -1);
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", "defvm", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + "new/vm/" + VM_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + VM_JAR, true);
            }
        }
        vmVersion = version;
        return version;
    }

    public void setVMVer(int version) {
        vmVersion = version;
    }

    /**
     * Same lookup order as getMainVer, using the must keys and paths.
     */
    public int getMustVer() {
        int version = -1;
        if (new File(sdkDir + "new/must/", MUST_JAR).exists() || mustExists()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base", "newmust", -1);
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base", "defmust", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + "new/must/" + MUST_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getJarVersion(sdkDir + MUST_JAR, true);
            }
        }
        mustVersion = version;
        return version;
    }

    public void setMustVer(int version) {
        mustVersion = version;
    }

    /**
     * installDownloadedJar expects staged jars at "<this dir>/<main|vm|must>/<jar name>".
     */
    public String getDownloadDir() {
        return this.sdkDir + "new/";
    }

    /**
     * Each jar is first copied to "<name>.ext" and renamed over the active jar only after it opens
     * as a zip, so a failed copy never replaces an existing jar. The must jar comes first in the
     * array, which lets bMustJarOnly stop after one iteration.
     */
    protected void extractAssets(boolean bMustJarOnly) {
        String[] jars = {MUST_JAR, MAIN_JAR, VM_JAR};
        String flag = ".ext";

        File dir = new File(this.sdkDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        for (String jar : jars) {
            byte[] b = new byte[1024];
            int len;
            String dest = this.sdkDir + jar;
            try {
                InputStream is = context.getAssets().open(jar);
                OutputStream os = new FileOutputStream(dest + flag);
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = is.read(b)) > 0) {
                    os.write(b, 0, len);
                }
                os.flush();
                os.close();
                is.close();
                File newJar = new File(dest + flag);
                try {
                    ZipFile zip = new ZipFile(newJar);
                    zip.close();
                    File oldJar = new File(dest);
                    oldJar.delete();
                    newJar.renameTo(oldJar);
                } catch (Exception e) {
                    SdkLog.log("LBSMC", "invalid " + jar);
                    e.printStackTrace();
                    newJar.delete();
                }
            } catch (Exception e) {
                SdkLog.log("LBSMC", "extract jar failed: " + jar);
                // Any copy failure removes the partial ".ext" file and leaves the active jar as it
                // was.
                File f = new File(dest + flag);
                f.delete();
            }
            if (bMustJarOnly) {
                break; // first file is must jar
            }
        }

        // Versions are reset to -1 so that a jar still missing after extraction is recorded as -1
        // before being stored as the default.
        if (!bMustJarOnly) {
            mustVersion = -1;
            mainVersion = -1;
            vmVersion = -1;
            BaseUtil baseUtil = BaseUtil.getInstance(context);
            if (new File(sdkDir, MUST_JAR).exists()) {
                mustVersion = baseUtil.readJarVersion(sdkDir + MUST_JAR);
            }
            if (new File(sdkDir, MAIN_JAR).exists()) {
                mainVersion = baseUtil.readJarVersion(sdkDir + MAIN_JAR);
            }
            if (new File(sdkDir, VM_JAR).exists()) {
                vmVersion = baseUtil.readJarVersion(sdkDir + VM_JAR);
            }

            saveVersions(true);
        }
    }

    /**
     * true writes the "def*" keys; false writes the "new*" keys plus the three flags. Both
     * branches then rewrite the external file with three lines: must, main, vm.
     */
    protected void saveVersions(boolean bDefault) {
        if (bDefault) {
            PreferencesHelper.putInt(context, "lebian_module_base", "defmust", mustVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", "defmain", mainVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", "defvm", vmVersion);
        } else {
            PreferencesHelper.putInt(context, "lebian_module_base", "newmust", mustVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", "newmain", mainVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", "newvm", vmVersion);
            PreferencesHelper.putInt(context, "lebian_module_base", "mustflag", mustFlag);
            PreferencesHelper.putInt(context, "lebian_module_base", "mainflag", mainFlag);
            PreferencesHelper.putInt(context, "lebian_module_base", "vmflag", vmFlag);
        }
        try {
            String sdcardState = Environment.getExternalStorageState();
            // The file is written only when external storage is mounted; a failure here is only
            // logged, since the preference writes above are already done.
            if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                File f = new File(Environment.getExternalStorageDirectory(), this.externalDir + "/" + "sdkinfo_v2.txt");
                f.getParentFile().mkdirs();
                if (f.exists()) {
                    f.delete();
                }
                PrintWriter writer = new PrintWriter(new FileOutputStream(f));
                writer.println(mustVersion);
                writer.println(mainVersion);
                writer.println(vmVersion);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            SdkLog.log("LBSMC", "save sdkinf to sdcard failed, main=" + mainVersion + ", vm=" + vmVersion);
        }
    }

    /**
     * Counts only the active jars in sdkDir, not staged copies.
     */
    public boolean sdkExists() {
        return mainExists() && vmExists() && mustExists();
    }

    private boolean mustExists() {
        return new File(sdkDir, MUST_JAR).exists();
    }

    private boolean mainExists() {
        return new File(sdkDir, MAIN_JAR).exists();
    }

    private boolean vmExists() {
        return new File(sdkDir, VM_JAR).exists();
    }

    /**
     * Sends BaseService an intent with the extra "from" set to 1; failures are only logged.
     */
    public void startBase() {
        try {
            SdkLog.log("LBSMC", "start base");
            Intent intent = new Intent(context, BaseService.class);
            intent.putExtra("from", 1);
            BaseUtil.startService(intent, context);
        } catch (Exception e) {
            SdkLog.log("LBSMC", "startBase e=" + e);
        }
    }

    /**
     * Does nothing unless all three active jars exist; a non-null bundle replaces all extras of
     * the intent.
     */
    public void startBg(Bundle bundle) {
        if (sdkExists()) {
            SdkLog.log("LBSMC", "start dns");
            try {
                final String ACTION_DNS = "com.galtenor.open.action.gameverchk";

                Intent intent = new Intent(ACTION_DNS);

                intent.setComponent(new ComponentName(context, "com.galtenor.lbsdk.main.BGService"));
                if (bundle != null) {
                    intent.replaceExtras(bundle);
                }
                intent.setPackage(context.getPackageName());

                BaseUtil.startService(intent, context);
            } catch (Exception e) {
                SdkLog.log("LBSMC", "startBg e=" + e);
            }
        }
    }

    /**
     * Only mainVersion and vmVersion are serialized, so a deserialized instance has no context,
     * paths, flags or must version.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(mainVersion);
        out.writeInt(vmVersion);
    }

    /**
     * Must read in the same order writeObject wrote.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        mainVersion = in.readInt();
        vmVersion = in.readInt();
    }

    /**
     * A non-numeric or null string gives 0; the value is persisted only by saveVersions(false).
     */
    public void setVMFlag(String flag) {
        try {
            vmFlag = Integer.valueOf(flag);
        } catch (NumberFormatException e) {
            vmFlag = 0;
        }
    }

    public void setMainFlag(String flag) {
        try {
            mainFlag = Integer.valueOf(flag);
        } catch (NumberFormatException e) {
            mainFlag = 0;
        }
    }

    public void setMustFlag(String flag) {
        try {
            mustFlag = Integer.valueOf(flag);
        } catch (NumberFormatException e) {
            mustFlag = 0;
        }
    }
}
