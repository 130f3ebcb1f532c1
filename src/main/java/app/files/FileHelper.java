package app.files;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 내부, 외부 스토리지의 파일을 다루는 도우미 클래스입니다.
 */
@Deprecated
public class FileHelper {
    /**
     * Created on the first inst() call.
     */
    public static FileHelper instance;

    /**
     * Read once when the singleton is built, so it reflects AppContext as of the first inst()
     * call.
     */
    public AppContext context = AppContext.sharedInstance();
    static public FileHelper inst() {
        if (instance == null) {
            instance = new FileHelper();
        }
        return instance;
    }

    public void setApplication(Application app) {
        AppContext.initialize(app);
    }

    /**
     * 외부 스토리지가 사용 가능한지를 판단합니다.
     *
     * @return 사용 가능 여부
     */
    @Deprecated
    public boolean checkExternalStorageAvailable() {
        boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isSDPresent;
    }

    @Deprecated
    public String getMD5InExternal(String path, String filename) {
        String fullPath = convertToExternalFilePath(path,filename);
        File file = new File(fullPath);
        // A null MD5 becomes "", so callers can compare the result without a null check.
        String md5 = FileUtils.getMD5(file);
        if ( md5 == null ) {
            return "";
        }
        return md5;
    }

    /**
     * 내부 스토리지에서 해당하는 파일의 md5값을 추출해 냅니다.
     *
     * @return 문자열 형태로 파일의 md5 해쉬 값이 리턴 됩니다. 구할 수 없으면 빈 문자열을 리턴합니다.
     */
    @Deprecated
    public String getMD5InLocal(String filename) {
        File file = new File(convertToLocalFilePath(filename));
        String md5 = FileUtils.getMD5(file);
        if ( md5 == null ) {
            return "";
        }
        return md5;
    }

    /**
     * 파일명이 입력된 경우, 전체 파일 경로로 Convert 해준다.
     * 단, # 으로 시작되는 path 인 경우에는 internal storage 를 사용하는 것으로 간주하고
     * # 문자만 제거한 path(실제 filename) 으로 Convert 해준다.
     */
    @Deprecated
    public String convertToExternalFilePath(String path, String name) {
        String filepath = FileUtils.safeMergePath(path, name);

        // When the merged path starts with '#', external storage is skipped and the rest is
        // returned as a bare name, for example "#save.dat" gives "save.dat".
        if (filepath.startsWith("#")) {
            return filepath.substring(1);
        }

        // API 23 미만은 공유 외부 스토리지, 그 이상은 앱 전용 외부 스토리지를 사용
        File file;

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            file = FileUtils.getSharedExternalFile(filepath);
        }
        else {
            file = FileUtils.getPrivateExternalFile(filepath);
        }

        return file.getAbsolutePath();
    }

    @Deprecated
    public String convertToLocalFilePath(String path) {
        File file = FileUtils.getPrivateLocalFile(path);
        return file.getAbsolutePath();
    }

    /**
     * StatFs.getAvailableBytes needs API 18, which is why NewApi is suppressed.
     */
    @SuppressLint("NewApi")
    @Deprecated
    public long getStorageSizeFromExternal() {
        StatFs stat = new StatFs(context.getExternalFilesDir(null).getAbsolutePath());
        return stat.getAvailableBytes();
    }

    @Deprecated
    public boolean checkFileExistInExternal(String path, String name) {
        String fullPath = convertToExternalFilePath(path,name);
        File file = new File(fullPath);

        return file.exists();
    }

    /**
     * 내부 스토리지에서 해당하는 파일의 존재유무를 체크해 줍니다.
     *
     * @return 파일 존재 유무에 따라 리턴을 해줍니다.( true, false )
     */
    @Deprecated
    public boolean checkFileExistInLocal(String filename) {
        File file = new File(convertToLocalFilePath(filename));
        return file.exists();
    }

    @Deprecated
    public boolean deleteFileInExternal(String path, String name) {
        String fullPath = convertToExternalFilePath(path,name);
        File file = new File(fullPath);
        // A missing file returns false, the same result as a failed delete.
        if (file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * 내부 스토리지에서 해당하는 파일의 삭제를 해 줍니다.
     *
     * @return 삭제 성공 유무에 따라 리턴을 해줍니다.( true, false )
     */
    @Deprecated
    public boolean deleteFileInLocal(String filename) {
        File file = new File(convertToLocalFilePath(filename));

        if (file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

    @Deprecated
    public int getFileSizeInExternal(String path, String name) {
        String fullPath = convertToExternalFilePath(path,name);
        File file = new File(fullPath);
        if (file.exists()) {
            // Files larger than Integer.MAX_VALUE bytes make safeLongToInt throw instead of
            // returning a truncated size.
            return safeLongToInt(file.length());
        }

        return 0;
    }

    /**
     * 내부 스토리지에서 해당하는 파일의 사이즈를 가져와 줍니다.
     *
     * @return 사이즈를 int형으로 처리 해줍니다. ( XX byte ), 파일이 없으면 0
     */
    @Deprecated
    public int getFileSizeInLocal(String filename) {
        File file = new File(convertToLocalFilePath(filename));
        if (file.exists()) {
            return safeLongToInt(file.length());
        }
        return 0;
    }

    @Deprecated
    @SuppressLint("NewApi")
    public long getStorageSizeFromLocal() {
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        return stat.getAvailableBytes();
    }

    /**
     * 외부 스토리지에 지정된 패스명에 해당하는 폴더를 만들어 줍니다.
     *
     * @param path 풀경로 파라메터를 넘겨줍니다.
     * @return 폴더 생성 성공 유무에 따라 리턴해 줍니다.( true, false )
     */
    @Deprecated
    public boolean createExternalPath(String path) {
        // The empty name means only the directory path is converted.
        String fullPath = convertToExternalFilePath(path,"");
        File dir = new File(fullPath);
        // An existing directory counts as success. mkdirs also creates any missing parents.
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * 내부 스토리지에 지정된 패스명에 해당하는 폴더를 만들어 줍니다.
     *
     * @param path 풀경로 파라메터를 넘겨줍니다.
     * @return 폴더 생성 성공 유무에 따라 리턴해 줍니다.( true, false )
     */
    @Deprecated
    public boolean createLocalPath(String path) {
        String fullPath = convertToLocalFilePath(path);
        File dir = new File(fullPath);
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    @Deprecated
    public byte[] readFileFromLocal(String filename) {
        int filesize = getFileSizeInLocal(filename);
        FileInputStream fis = null;
        // A missing or empty file returns null before any buffer is allocated.
        if (filesize <= 0) {
            return null;
        }
        byte[] data = new byte[filesize];
        try {
            fis = context.openFileInput(filename);
            fis.read(data);
        } catch (Exception e) {
            // 읽기에 실패하면 null 을 돌려줍니다.
            data = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return data;
    }

    @Deprecated
    public String readTextFileFromRawResource(int resource){
        // Without a context, returns null and reads nothing.
        if (context == null){
            return null;
        }
        byte[] data = FileUtils.readBytesFromRaw(resource);
        if (data != null) {
            // Uses the platform default charset, which is UTF-8 on Android.
            return new String(data);
        } else {
            return null;
        }
    }

    /**
     * 내부 스토리지에 원하는 경로에 파일을 쓰기를 해 줍니다.
     *
     * @param data 바이트 형태로 쓰기위한 데이터를 파라메터로 받습니다.
     * @param path 풀 경로를 넘겨줍니다.
     */
    @Deprecated
    public boolean writeFileToLocal(byte[] data, String path) {
        String fullPath = convertToLocalFilePath(path);
        return FileUtils.writeBytesToFile(new File(fullPath),data);
    }

    @Deprecated
    public String readTextFileFromLocal(String filePath) {
        return readTextFileFromLocalWithEncoding(filePath, "UTF-8");
    }

    @Deprecated
    public String readTextFileFromLocalWithEncoding(String filePath, String encoding) {
        // Returns "" rather than null for a missing, empty or undecodable file.
        String result = "";
        byte[] data = readFileFromLocal(filePath);
        if (data != null) {
            if (data.length > 0) {
                try {
                    result = new String(data, encoding);
                } catch (Exception e) {
                    Log.e("ssfilehelper", "", e);
                }
            }
        }
        return result;
    }

    @Deprecated
    public boolean writeTextFileToLocal(String filename, String data) {
        // getBytes() uses the default charset, which on Android matches the UTF-8 used by
        // readTextFileFromLocal.
        return writeFileToLocal(data.getBytes(), filename);
    }

    @Deprecated
    public int safeLongToInt(long l) {
        // For example, 3000000000 exceeds 2147483647 and throws, instead of wrapping to a negative
        // int.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }
}
