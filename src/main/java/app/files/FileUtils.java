/*
 * Wraps common Android file tasks: resolving paths under the app's private internal, private
 * external and shared external storage roots, checking storage permission and mount state, copying
 * files, hashing, guessing MIME types, and reading and writing whole files, assets and raw
 * resources as bytes or text. The text readers and writers go through the byte readers and
 * writers, so read failures come back as null and write failures as false. Bad encodings and other
 * decoding errors are instead rethrown as IllegalStateException. The two cached directory fields
 * and contextHolder are static state shared by every caller.
 */
package app.files;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.text.LogMessageBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * <PRE>
 * - ファイル操作関係
 * </PRE>
 */
public class FileUtils {


    //-------------------------------------------------------------------------------
    // log tag

    public static final String TAG = "sspatcher_ssfilehelper";


    //-------------------------------------------------------------------------------
    // variable

    public static File localFilesDir;
    /**
     * Filled lazily by getPrivateExternalFile and getPrivateLocalFile on first use; once non-null
     * they are reused and never refreshed by this class.
     */
    public static File externalFilesDirCache;

    /**
     * Supplies the permission checks, directories, assets and resources used throughout; it is
     * resolved once, when the class is initialized.
     */
    public static AppContext contextHolder = AppContext.sharedInstance();


    //-------------------------------------------------------------------------------
    // private file handle


    /**
     * 指定のファイルをハンドルする。<br/>
     * パスがnull または 空文字、"/" だけの場合は指定のディレクトリへのファイルハンドルになるので注意。<br/>
     *
     * @param parentDir
     * @param path
     * @return
     */
    public static File resolveFile(File parentDir, String path) {
        // Joins path to parentDir after dropping one leading slash, so "/a/b" and "a/b" both give
        // parentDir/a/b, while "//a" keeps its second slash. A null path is treated like an empty
        // one and yields a handle to parentDir itself.
        File result = null;

        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path != null) {
            result = new File(parentDir, path);
        } else {
            result = new File(parentDir, "");
        }

        return result;
    }


    //-------------------------------------------------------------------------------
    // capacity / availablity

    /**
     * 外部ストレージが使用可能かの判定<br/>
     * 外部ストレージの許可、マウント状態を返す。<br/>
     *
     * @return
     */
    public static boolean checkSharedExternalStorageAvailable() {
        // Both the permission and the mount state must hold; permission is checked first, so the
        // mount state is only read when permission is granted.
        return checkSharedExternalStoragePermission() && checkSharedExternalStorageMounted();
    }


    /**
     * 外部ストレージがマウントしてあるかの判定。<br/>
     */
    public static boolean checkSharedExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }


    /**
     * 外部ストレージの許可判定。<br/>
     * マウントの状態は判別しない。<br/>
     *
     * @return
     */
    public static boolean checkSharedExternalStoragePermission() {
        // Before Android M, grants are checked for this process's pid and uid, and both write and
        // read must be granted. From M on, only the write permission is checked, through
        // checkSelfPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Both start as granted, so a check that throws leaves its value as granted and does
            // not by itself make the result false.
            int myWrite = PackageManager.PERMISSION_GRANTED;
            int myRead = PackageManager.PERMISSION_GRANTED;

            // <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /> が有効かの判定だけする。
            try {
                myWrite = contextHolder.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid());
                myRead = contextHolder.checkPermission("android.permission.READ_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid());
            } catch (Exception e) {
                DebugLog.e(TAG, "", e);
            }

            if (myWrite == PackageManager.PERMISSION_GRANTED
                    && myRead == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return contextHolder.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }
    }


    //-------------------------------------------------------------------------------
    // file operation

    /**
     * ファイルのコピー
     *
     * @param dst
     * @param src
     * @return
     */
    public static boolean copyFile(File dst, File src) {
        // Returns false when either argument is null or src does not exist. The destination's
        // parent directory must already exist, because it is not created here.
        if (dst != null && src != null && src.exists()) {
            File parent = dst.getParentFile();

            if (parent == null) {
                return false;
            }

            if (!parent.exists()) {
                Log.e(TAG, "coptFile : not exist parent directory : " + parent.getPath());
                return false;
            }

            boolean ret = false;
            FileChannel src_channel = null;
            FileChannel dst_channel = null;
            try {
                src_channel = new FileInputStream(src).getChannel();
                // Opening a FileOutputStream creates dst or truncates an existing dst, so an
                // existing file is overwritten rather than appended to.
                dst_channel = new FileOutputStream(dst).getChannel();
                // The whole source, from position 0 to its current size, is handed to the channel
                // in one transferTo call. Any exception leaves ret false, and both channels are
                // still closed in the finally block.
                src_channel.transferTo(0, src_channel.size(), dst_channel);
                ret = true;
            } catch (Exception e) {
                Log.e(TAG, "", e);
            } finally {
                try {
                    if (src_channel != null) {
                        src_channel.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (dst_channel != null) {
                        dst_channel.close();
                    }
                } catch (Exception e) {
                }
            }


            return ret;
        }
        return false;

    }


    /**
     * 現在のファイルパスで使用可能な容量を返す。<br/>
     * 使用可能な容量とは、他のアプリデータ、非特定のキャッシュなどでも動的に変化する値なので一時的な値とも言える。<br/>
     * 使い方によっては、直後には書き込みできない場合もある。<br/>
     *
     * @param path
     * @return
     * @see {@link File#getUsableSpace()}
     * @see {@link File#getFreeSpace()}
     */
    public static long getFreeUsableSpaceSize(File path) {
        // Gives the bytes this process may write on the partition holding path at the moment of
        // the call. A path that names nothing yields 0, and a null path throws.
        return path.getUsableSpace();
    }


    /**
     * ファイルのMD5ハッシュを取得
     *
     * @param file
     * @return MD5
     */
    public static String getMD5(java.io.File file) {
        String ret = null;
        FileInputStream fis = null;

        try {
            // A null file throws inside the try, so it is logged and null is returned, as it is
            // for a missing file.
            if (file.exists()) {
                fis = new FileInputStream(file);
                MessageDigest digest = MessageDigest.getInstance("MD5");
                DigestInputStream dis = new DigestInputStream(fis, digest);
                byte[] buf = new byte[8192];
                // Reading through the DigestInputStream updates the digest as a side effect, so
                // the loop body is empty and only drains the file in 8192-byte chunks.
                while (dis.read(buf) != -1) {
                }
                byte[] hash = digest.digest();
                // BigInteger(1, hash) reads the 16 bytes as a positive number, and %032x pads with
                // zeros. A hash starting with byte 0x0a therefore still prints as "0a..." and is
                // 32 hex characters long.
                ret = String.format("%032x", new BigInteger(1, hash));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        return ret;

    }


    /**
     * ファイルのMimeTypeを返す。<p/>
     * 当然だが拡張子の形で判定を行う。対応表は「android.webkit.MimeTypeMap」に依存する)<br/>
     *
     * @param file
     * @return
     */
    public static String getMimeTypeFromFile(File file) {
        // Only the file name is used, so the directory part cannot affect the result.
        return file == null ? null : getMimeTypeFromPath(file.getName());
    }


    /**
     * パスの形渡されたパスのMimeTypeを返す。<br/>
     * 既存のものでの判定を行う。対応表は「android.webkit.MimeTypeMap」に依存する)<br/>
     * 判定として extensionの位置から判定しているだけであり、ファイルの存在有無は問わない。<br/>
     * またMimeTypeがわからない場合はnull を返す。<br/>
     *
     * @param path
     * @return
     */
    public static String getMimeTypeFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        // 判定があまい場合の対応として一旦 '.' でSplitする。
        int index = path.lastIndexOf('.');

        // Keeps only what follows the last dot, for example "dir/img.PNG" becomes "PNG". With no
        // dot, the whole string, slashes included, is looked up as the extension.
        if (index >= 0) {
            path = path.substring(index + 1);
        }

        // The MimeTypeMap lookup decides the result, and an unknown extension gives null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path);
        if (mimeType != null) {
            return mimeType;
        }

        return null;
    }


    //-------------------------------------------------------------------------------
    // file

    /**
     * パスからファイルを返す<br/>
     * 単純にnew File(path)を呼ぶだけなので、モードやディレクトリの有無は補償しない。<br/>
     *
     * @param childPath
     * @return 与えられたパスに対するファイルhandle
     */
    public static File getPrivateExternalFile(String childPath) {
        // The directory is requested with a null type, which gives the root of the app's external
        // files area. If that comes back null, null is returned, and the lookup is retried on the
        // next call.
        if (externalFilesDirCache == null) {
            externalFilesDirCache = contextHolder.getExternalFilesDir(null);
        }
        if (externalFilesDirCache != null) {
            return resolveFile(externalFilesDirCache, childPath);
        }
        return null;
    }

    /**
     * 内部メモリ保存先のファイルを返す<br/>
     * アプリ削除まで残りファイルは消えない<br/>
     * + 他のアプリからアクセス不可<br/>
     * - 容量限りあり<br/>
     *
     * @param childPath
     * @return
     * @see {@link Context#getFilesDir()}
     */
    public static File getPrivateLocalFile(String childPath) {
        // Unlike the external variant, the directory is used without a null check once fetched.
        if (localFilesDir == null) {
            localFilesDir = contextHolder.getFilesDir();
        }
        return resolveFile(localFilesDir, childPath);
    }


    /**
     * アプリから外部メモリ（共有）にアクセスするときのファイル
     *
     * @param childPath
     * @return
     */
    public static File getSharedExternalFile(String childPath) {
        // Resolved against the shared external storage root on every call, with nothing cached;
        // this does not check permission or mount state, for which
        // checkSharedExternalStorageAvailable exists.
        return resolveFile(Environment.getExternalStorageDirectory(), childPath);
    }

    /**
     * ファイルの存在する領域(パーティション)の総容量サイズを返す。<br/>
     *
     * @param path
     * @return
     */
    public static long getTotalSpaceSize(File path) {
        // Reports the size of the whole partition holding path, not of the file itself.
        return path.getTotalSpace();
    }


    /**
     * assetsからbyte列を読み出す
     *
     * @param name
     * @return
     */
    public static byte[] readBytesFromAsset(android.content.res.AssetManager assetManager, String name) {
        byte[] ret = null;

        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(name);

            // The buffer is sized from available() and filled with a single read call, and the
            // count that read returns is not checked. Any failure returns null.
            int len = inputStream.available();
            ret = new byte[len];
            inputStream.read(ret);
            inputStream.close();
            // Setting the reference to null after a successful close keeps the finally block from
            // closing the stream a second time.
            inputStream = null;

        } catch (Exception e) {
            Log.e(TAG, "", e);
            ret = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }


    /**
     * assetsからbyte列を読み出す
     *
     * @param name
     * @return
     */
    public static byte[] readBytesFromAsset(String name) {
        // Uses the assets of contextHolder, so it depends on that context being ready when called.
        return readBytesFromAsset(contextHolder.getAssets(), name);
    }


    /**
     * receive a byte array from the file
     *
     * @param ssFile
     * @return
     */
    public static byte[] readBytesFromFile(File ssFile) {
        FileInputStream inputStream = null;

        try {
            byte[] ret = null;

            // The length is cast to int, and only a positive value is read, so an empty or missing
            // file returns null rather than an empty array.
            int len = (int) ssFile.length();
            if (len > 0) {
                ret = new byte[len];

                try {
                    inputStream = new FileInputStream(ssFile);
                    // One read call fills the buffer. On an exception the result is reset to null,
                    // and the stream is closed in the inner finally.
                    inputStream.read(ret);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    ret = null;
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }

            return ret;
        } finally {
            // The outer finally closes the stream again if it is still referenced; the inner
            // finally never sets it to null, so it may run close twice.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * res/rawからbyte列を読み出す
     *
     * @param id
     * @return
     */
    public static byte[] readBytesFromRaw(int id) {
        byte[] ret = null;

        InputStream inputStream = null;
        try {
            inputStream = contextHolder.getResources().openRawResource(id);

            // Same pattern as the asset reader: the buffer size comes from available(), a single
            // read fills it, and any failure returns null.
            int len = inputStream.available();
            ret = new byte[len];

            inputStream.read(ret);
            inputStream.close();
            inputStream = null;

        } catch (Exception e) {
            Log.e(TAG, "", e);
            ret = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }


    /**
     * assetsからテキストを読み出す
     *
     * @param name
     * @return
     */
    public static String readTextFromAsset(android.content.res.AssetManager assetManager, String name) {
        return readTextFromAsset(assetManager, name, "UTF-8");
    }


    /**
     * assetsからテキストを読み出す
     *
     * @param name
     * @return
     */
    public static String readTextFromAsset(android.content.res.AssetManager assetManager, String name, String encoding) {
        String ret = null;

        byte[] bytes = readBytesFromAsset(assetManager, name);
        if (bytes != null) {
            try {
                // The bytes are only decoded when the read succeeded, so a failed read gives null.
                // An unsupported encoding name is turned into an unchecked IllegalStateException.
                ret = new String(bytes, encoding);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return ret;
    }


    /**
     * assetsからテキストを読み出す。<br/>
     * エンコードはutf-8
     *
     * @param name
     * @return
     */
    public static String readTextFromAsset(String name) {
        return readTextFromAsset(contextHolder.getAssets(), name, "UTF-8");
    }


    /**
     * receive a text from the file
     *
     * @param ssFile
     * @return
     */
    public static String readTextFromFile(java.io.File ssFile) {
        return readTextFromFile(ssFile, "UTF-8");
    }


    /**
     * receive a text from the file
     *
     * @param ssFile
     * @return
     */
    public static String readTextFromFile(java.io.File ssFile, String encoding) {
        String ret = null;

        byte[] bytes = readBytesFromFile(ssFile);
        if (bytes != null) {
            try {
                // As with assets, a failed read yields null, while a decoding error is rethrown as
                // IllegalStateException.
                ret = new String(bytes, encoding);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return ret;
    }


    /**
     * File.separator ("/") をつなげてパスとしたもの。<br/>
     * パスの区切りとなる "/" の有無を適切に判断し（）、区切りを1つにする。<br/>
     * <H4>禁止</H4>
     * <PRE>
     * "a//b" ... 単純な "//" を含む文字列<br/>
     * </PRE>
     *
     * @param path
     * @param name
     * @return
     */
    public static String safeMergePath(String path, String name) {
        // Builds the value from path, a slash and name, with an empty string for a null name, then
        // replaces each "//" with "/". For example, path "a/" and name "b" give "a//b", which
        // becomes "a/b".
        return LogMessageBuilder.of(path, "/").append(name == null ? "" : name).toString().replace("//", "/");
    }


    /**
     * write a byte array to the file
     *
     * @param ssFile
     * @return
     */
    public static boolean writeBytesToFile(File ssFile, byte[] bytes) {

        // ssFile must have a parent path, since the parent is used without a null check and
        // outside the try, so a missing parent throws instead of returning false.
        java.io.File parent_dir = ssFile.getParentFile();
        boolean is_make_dir = parent_dir.mkdirs();
        // mkdirs returns false when the directory already exists, hence the isDirectory check. A
        // real failure is only logged, and the write below then fails and returns false.
        if (!is_make_dir && !parent_dir.isDirectory()) {
            Log.e(TAG, LogMessageBuilder.of("Failed to create the directory : ").append(parent_dir.getAbsolutePath()).toString());
        }

        FileOutputStream outputStream = null;

        try {
            boolean ret = false;

            try {
                outputStream = new FileOutputStream(ssFile);
                // The file is created or truncated and then written in full; ret becomes true only
                // after write and close both succeed.
                outputStream.write(bytes);
                outputStream.close();
                outputStream = null;
                ret = true;

            } catch (Exception e) {
                Log.e(TAG, "", e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                }
            }

            return ret;

        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * write a text to the file.<br/>
     * use character set. [UTF-8]<br/>
     *
     * @param ssFile
     * @param ssText
     * @return
     */
    public static boolean writeTextToFile(File ssFile, String ssText) {
        return writeTextToFile(ssFile, ssText, "UTF-8");
    }


    /**
     * write a text to the file.<br/>
     * use character set.<br/>
     *
     * @param ssFile
     * @param ssText
     * @param ssCharset 文字セット
     * @return
     */
    public static boolean writeTextToFile(java.io.File ssFile, String ssText, String ssCharset) {
        boolean ret = false;

        try {
            // Encoding happens before writing, so an unknown charset or a null text throws
            // IllegalStateException and nothing is written. A failed write returns false instead.
            byte[] text_bytes = ssText.getBytes(ssCharset);

            ret = writeBytesToFile(ssFile, text_bytes);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return ret;
    }

}
