/*
 * Extracts the APK's native .so files for the device's ABI into a folder. unpackNativeLibs scans
 * entries of the form lib/<abi>/<name>.so, choosing Build.CPU_ABI or, when the APK has none for
 * it, the secondary ABI read through getSystemProperty. Each matching entry is written with
 * copyToFile, given the entry's timestamp and made executable by setExecutable, which tries
 * File.setExecutable through reflection and otherwise the hidden FileUtils.setPermissions. A
 * failure on any library deletes that file and throws IOException.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

public class PackageHelper {

	private static final String TAG = "PackageHelper";
	/**
	 * Octal permission bits for owner read, write and execute, 448 in decimal.
	 */
	private static final int S_IRWXU = 00700;
	
    public static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            // Replaces any existing file and copies in 4 KB chunks until read returns -1; the
            // output is closed in every case, the input is left to the caller, and any IOException
            // gives false.
            if (destFile.exists()) {
                destFile.delete();
            }
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    /*
     * Reads a system property through the hidden android.os.SystemProperties class,
     * falling back to the given default on failure.
     */
    public static String getSystemProperty(Context context, String propName, String def) {

        String ret = def;

        try {

            // The hidden class is loaded by name at run time; any failure, including a missing
            // class or method, is logged and def is returned.
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            @SuppressWarnings({ "unchecked", "rawtypes" })
            Method get = SystemProperties.getMethod("get", new Class[] { String.class, String.class });

            Object[] params = new Object[2];
            params[0] = new String(propName);
            params[1] = def == null ? null : new String(def);

            // The static get is invoked with the Class object as receiver, which reflection
            // ignores for static methods.
            ret = (String) get.invoke(SystemProperties, params);
        }
        catch (Exception e) {
            Log.e(TAG, "getSystemProperty failed: " + e.toString());
        }

        return ret;
    }
    
    public static boolean setExecutable(Context context, File file) {
    	
    	boolean fileMode = false;
    	
        // Only NoSuchMethodException leads to the FileUtils fallback; any other failure is logged
        // and returns false. File.setExecutable(true) sets the execute bit for the owner only.
        try {
            // Prefer File#setExecutable(boolean) when it is available
       		Method setExecutable = File.class.getMethod("setExecutable", new Class[] { boolean.class });
            fileMode = (Boolean)setExecutable.invoke(file, new Boolean[] { true });

        } catch (NoSuchMethodException e) {

            try {
                // Use hidden android.os.FileUtils#setPermissions instead
                ClassLoader cl = context.getClassLoader(); 
                @SuppressWarnings("rawtypes")
				Class FileUtils = cl.loadClass("android.os.FileUtils");
                @SuppressWarnings({ "rawtypes", "unchecked" })
				Method setPermissions = FileUtils.getMethod("setPermissions", new Class[] { String.class, int.class, int.class, int.class });
             
                Object[] params = new Object[4];
                params[0] = new String(file.getAbsolutePath());	
                params[1] = new Integer(S_IRWXU); // octal 0700: owner read, write, execute
                params[2] = new Integer(-1);
                params[3] = new Integer(-1);

                Object retval = setPermissions.invoke(FileUtils, params);
                
                // FileUtils reports success as 0, so only that result counts as true.
                fileMode = ((Integer) retval).intValue() == 0;
            }
            catch (Exception e1) {
                Log.e(TAG, "setExecutable failed: " + e1.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "setExecutable failed: " + e.toString());
        }
        return fileMode;
    }
    
    @SneakyThrows
    public static void unpackNativeLibs(Context context, String libFolder) throws IOException {
    	
    	String apkFile = context.getPackageResourcePath();
    	Log.d(TAG, "apkFile = " + apkFile);
    	
    	String cpuAbi = Build.CPU_ABI;
    	// Stays null when the property cannot be read.
    	String cpuAbi2 = getSystemProperty(context, "ro.product.cpu.abi2", null);
    	Log.d(TAG, "cpuAbi = " + cpuAbi + ", cpuAbi2 = " + cpuAbi2);
    	
    	boolean cpu1Found = false;
    	boolean cpu2Found = false;
    	ZipFile zipFile = null;
    	
    	try {
    		zipFile = new ZipFile(apkFile);
    		
    		// Check for cpu
    		for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry zippedFile = entries.nextElement();
                String name = zippedFile.getName();
                String[] path = name.split("/");
                
                // Only entries of the form lib/<abi>/<name>.so count, so deeper paths are skipped,
                // and the scan stops at the first primary-ABI entry. With primary armeabi-v7a and
                // secondary armeabi, an APK holding only lib/armeabi/ entries switches extraction
                // to armeabi.
                if (path.length == 3 && path[0].equals("lib") && path[2].endsWith(".so")) {
                	if (path[1].equals(cpuAbi))
                		cpu1Found = true;
                	else if (cpuAbi2 != null && path[1].equals(cpuAbi2))
                		cpu2Found = true;
                }
                else 
                	continue;
                
                if (cpu1Found)
                	break;
    		}
    		
    		// If main abi not found, try another abi
    		if (!cpu1Found && cpu2Found)
    			cpuAbi = cpuAbi2;

    		// With no entry for either ABI, the unpack fails before anything is written.
    		if (!cpu1Found && !cpu2Found) {
                throw new IOException("APK contains no native libs for " + cpuAbi + " or " + cpuAbi2);
    		} else {
                
        		File file = new File(libFolder);
        		// The mkdir result is not checked, so an existing folder is reused.
        		file.mkdir();
                
                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                    ZipEntry zippedFile = entries.nextElement();
                    String name = zippedFile.getName();
                    String[] path = name.split("/");

                    if (path.length != 3 || !path[0].equals("lib") || !path[1].equals(cpuAbi) || !path[2].endsWith(".so")) {
                        continue;
                    }
                    
                    // Copy the resource to the destination folder
                    InputStream inputStream = zipFile.getInputStream(zippedFile);
                    
    				// Files are flattened into libFolder by name. Copy, timestamp and permission
    				// steps run in that order and stop at the first failure, which deletes that
    				// file and throws while leaving libraries already extracted in place.
    				File lib = new File(libFolder, path[2]);
    				if (!copyToFile(inputStream, lib)
    				        || !lib.setLastModified(zippedFile.getTime())
    				        || !PackageHelper.setExecutable(context, lib)
    				        ) {
    				    lib.delete();
    				    throw new IOException("Cannot extract from " + name + " to "
    				            + lib.getAbsolutePath());
    				}
                }
    		}
    	}
    	finally {
    		// Closing the ZipFile also closes the entry streams opened above.
    		if (zipFile != null)
    			zipFile.close();
    	}
    }
}
