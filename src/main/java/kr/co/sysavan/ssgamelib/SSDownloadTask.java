/*
 * Downloads one URL into a file under a root directory with OkHttp, resuming from the bytes
 * already on disk, and checks the finished file against an expected MD5. The caller sets the root
 * path, an optional receiver and the progress scale, then runs the task. doInBackground stores the
 * expected total size in SharedPreferences under the file path, streams the body into the file,
 * and reports status through publishProgress; onProgressUpdate unpacks that status for the
 * receiver. isFileDownloadComplete compares the file length with the stored size, and
 * validateCheckSum waits for the task and then compares digests.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.files.SsAsyncTask;
import app.files.FileUtils;
import app.files.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SSDownloadTask extends SsAsyncTask<Long, Long, SSDownloadTask.DownloadResult> {
    public static final String LOGTAG = "SSDownloadTask";
    public static final int StorageFailed = 1; //저장공간 없음
    public static final int ConnectionFailed = 0; //네트웍 연결 끊어짐
    /**
     * doInBackground produces every value except NotFinished, which only getDownloadResult
     * returns.
     */
    public enum DownloadResult { NotFinished, ConnectionFailed, StorageFailed, UnknownFailed, Canceled, Ok };

    /**
     * Set to the bytes already on disk plus the response's content length, and stays 0 until a
     * successful response reports a known length.
     */
    public volatile long mTotalFileSize = 0;       //파일의 전체 사이즈
    /**
     * Starts at the existing file length, drops to 0 when the server ignores the range, and grows
     * by each chunk written.
     */
    public volatile long mDownloadedVal = 0;       //다운로드 누적 값
    public enum DownloadStatus { None, Pending, Done_GetfileSize, DownloadingNow, Done, Canceled};
    /**
     * Static, so every task sends its requests through this one client.
     */
    public static OkHttpClient mHttpClient = new OkHttpClient();
    public String mUrlPath = "";
    public String mLocalFileName = "";         //로컬 파일명
    public String mRootPath = "";              //저장 루트 경로
    public String mChecksum = "";

    public static final int BUFFER_SIZE = 8192;
    public interface IOnDownloadTaskReceiver {
        void OnDownloadTaskStatus(SSDownloadTask task, String appSpecifyKey, DownloadStatus status, long mDownloadedVal, long mTotalFileSize);
    }
    public void setDownloadTaskReceiver(IOnDownloadTaskReceiver rcv) {
        mReceiver = rcv;
    }

    public IOnDownloadTaskReceiver mReceiver = null;
    /**
     * Written by the background work and by onCancelled, and reported to the receiver through
     * notifyStatus.
     */
    public DownloadStatus mStatus = DownloadStatus.Pending;
    public String mRealFilePath = "";
    public String getChecksum() { return mChecksum; }
    /**
     * Number of progress steps; with 1000, the receiver gets at most one update per tenth of a
     * percent.
     */
    public int mProgressMax = 1000;
    public void setProgressMax(int i) {mProgressMax = i;}
    public Context mContext = null;
    public SharedPreferences mPref = null;
    public void setRootPath(String path) {mRootPath = path;}
    /**
     * Passed back unchanged with every status so the receiver can tell tasks apart.
     */
    public final String mKey;        //사용자 임의 지정 키, 리시버에 돌려주기 위한 키

    /**
     * Reading the whole file through the DigestInputStream feeds MD5, which is why the read loop
     * has an empty body; %032x keeps leading zeros, giving 32 lowercase hex digits. Returns an
     * empty string when the path was never built, the file is missing, or reading fails.
     */
    public String getFileChecksum() {
        String retVal = "";
        if (mRealFilePath.length() > 0) {
            if (new File(mRealFilePath).exists()) {
                try {
                    final InputStream in = new FileInputStream(mRealFilePath);
                    final MessageDigest md = MessageDigest.getInstance("MD5");
                    final DigestInputStream digestInputStream = new DigestInputStream(in, md);
                    final byte[] bytes = new byte[BUFFER_SIZE];
                    while (digestInputStream.read(bytes) != -1) {
                    }
                    in.close();
                    byte[] sum = md.digest();
                    retVal = String.format("%032x", new BigInteger(1, sum));
                } catch (Exception e) {
                    DebugLog.e(LOGTAG, "", e);
                }
            }
        }
        return retVal;
    }

    public SSDownloadTask(Context context, String appSpecifyKey, String url, String localPath, String md5checkSum) {
        mContext = context;
        mKey = appSpecifyKey;
        mUrlPath = url;
        mLocalFileName = localPath;
        mChecksum = md5checkSum;

        // Maps each target path to its expected total size, which isFileDownloadComplete reads
        // back.
        mPref = mContext.getSharedPreferences("SSDownloadTaskFile", Context.MODE_PRIVATE);
    }

    /**
     * Does not wait: with a zero timeout, get throws when the task is still running, and that case
     * and any other failure map to NotFinished, while cancellation maps to Canceled.
     */
    public DownloadResult getDownloadResult() {
        DownloadResult retVal = DownloadResult.NotFinished;
        try {
            retVal = super.get(0, TimeUnit.MICROSECONDS);
        } catch (CancellationException ex) {
            retVal = DownloadResult.Canceled;
        } catch (Exception e) {
            retVal = DownloadResult.NotFinished;
        }
        return retVal;
    }

    public DownloadStatus getDownloadStatus() {
        return mStatus;
    }
    private void notifyStatus(DownloadStatus status, long downloaded, long total) {
        // Packs the status ordinal, the downloaded bytes and the total into three Long values, in
        // the order onProgressUpdate reads them.
        publishProgress((long)status.ordinal(), downloaded, total);
    }
    public String getUrl() {return mUrlPath;}

    /**
     * Must run before mRealFilePath is used, which is why each check and doInBackground call it
     * first. Example: root "/sdcard/games/" and name "a.pak" join to "/sdcard/games//a.pak", which
     * becomes "/sdcard/games/a.pak".
     */
    public void makeFilePath() {
        mRealFilePath = (mRootPath + "/" + mLocalFileName).replace("//", "/");
    }

    /**
     * A file is complete only when its length equals the size a download stored. With nothing
     * stored, the default -1 never matches. Example: stored 10000 and a 6000-byte file give false,
     * and the next run resumes at byte 6000.
     */
    public boolean isFileDownloadComplete() {
        makeFilePath();
        File checkFile = new File(mRealFilePath);
        if (checkFile.exists() == false) return false;

        long realTotSize = checkFile.length();
        long regTotSize = mPref.getLong(mRealFilePath, -1);
        if (realTotSize == regTotSize) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFileExist() {
        makeFilePath();
        File checkFile = new File(mRealFilePath);
        if (checkFile.exists() == false) return false;
        return true;
    }

    /**
     * Both digests must be non-empty. They are compared ignoring case, so an uppercase expected
     * MD5 still matches.
     */
    public boolean checkValidFile() {
        makeFilePath();
        String realChecksum = getFileChecksum();
        if (TextUtils.isEmpty(realChecksum)) {
            return false;
        }

        String checkSum = getChecksum();
        if (TextUtils.isEmpty(checkSum)) {
            return false;
        }

        if (realChecksum.equalsIgnoreCase(checkSum)) {
            return true;
        }
        return  false;
    }

    /**
     * Works in two phases. First it opens the file at its current length, requests the rest and
     * stores the expected total. Then, only if that left Ok and the task is not cancelled, it
     * copies the body into the file. Body and file are closed after both phases, and a final check
     * turns a short copy into UnknownFailed and any cancellation into Canceled.
     */
    @Override
    public DownloadResult doInBackground(Long... params) {
        DownloadResult retVal = DownloadResult.Ok;
        InputStream in = null;
        RandomAccessFile file = null;
        ResponseBody body = null;

        if (SSDownloadTask.this.isCancelled()) {
            retVal = DownloadResult.Canceled;
        } else {
            try {
                makeFilePath();
                // Mode "rw" creates a missing file and keeps existing bytes, and their count
                // becomes the resume point.
                file = new RandomAccessFile(mRealFilePath, "rw");
                mDownloadedVal = file.length();
                {
                    Request.Builder builder = new Request.Builder();
                builder.url(mUrlPath).cacheControl(CacheControl.FORCE_NETWORK);
                    if (mDownloadedVal > 0) {
                        file.seek(mDownloadedVal);
                        // Example: 4096 bytes on disk sends "bytes=4096-", and the seek makes
                        // writing continue at offset 4096.
                        builder.header("Range", String.format(Locale.US, "bytes=%d-", mDownloadedVal));
                    } else {
                        // An explicit Accept-Encoding stops OkHttp from adding gzip; identity asks
                        // for the file's own bytes, which are stored and checked as they come.
                        builder.header("Accept-Encoding", "identity");
                    }
                    Response response = mHttpClient.newCall(builder.build()).execute();
                    if (response != null && response.isSuccessful()) {
                        body = response.body();
                        // A server that ignores the range answers 200 with the whole file, which
                        // then replaces the part on disk.
                        if (mDownloadedVal > 0 && response.code() != 206) {
                            mDownloadedVal = 0;
                            file.setLength(0);
                        }
                        // 받은 길이 + 남은 길이를 전체 사이즈로 저장
                        final long cl = body.contentLength();
                        if (cl != -1) {
                            // Example: 4096 bytes on disk and a 206 answer of 5904 bytes give a
                            // total of 10000.
                            mTotalFileSize = mDownloadedVal + cl;
                            final SharedPreferences.Editor edit = mPref.edit();
                            edit.putLong(mRealFilePath, mTotalFileSize);
                            // commit writes synchronously, so the size is saved before any body
                            // byte is read.
                            edit.commit();

                            mStatus = DownloadStatus.Done_GetfileSize;
                            notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
                            // Only the bytes still to come are compared with the free space under
                            // the root path. On a shortage the body is never read and is closed
                            // below.
                            if (cl <= FileUtils.getFreeUsableSpaceSize(new File(mRootPath))) {
                                // 여유 공간 충분
                            } else {
                                // 저장공간 부족으로 실패 리턴하면 됨.
                                retVal = DownloadResult.StorageFailed;
                            }
                        } else {
                            throw new IOException("content length is -1 " + response);
                        }
                    } else {
                        // Non-2xx responses also end up as ConnectionFailed through the
                        // IOException handler, once closed.
                        if (response != null) response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                }
            } catch (IOException e) {
                retVal = DownloadResult.ConnectionFailed;
            } catch (Exception e) {
                retVal = DownloadResult.UnknownFailed;
            }
        }
        if (retVal == DownloadResult.ConnectionFailed) {
        } else {
            if (retVal == DownloadResult.UnknownFailed) {
            } else {
            }
        }
        if (retVal == DownloadResult.Ok && !SSDownloadTask.this.isCancelled()) {
            final byte[] bytes = new byte[BUFFER_SIZE]; //최대 blocksize
            int lastPer = -1;
            try {
                in = body.byteStream();
                int cnt = 0;
                while (true) {
                    // Cancellation is checked before each read, so a cancel stops the copy within
                    // one buffer.
                    if (SSDownloadTask.this.isCancelled()) break;
                    cnt = in.read(bytes, 0, BUFFER_SIZE);
                    if (cnt == -1) {
                        break;
                    }

                    file.write(bytes, 0, cnt);
                    mDownloadedVal += cnt;
                    // Example: with mProgressMax 1000, 5000 of 10000 bytes gives step 500. The
                    // receiver hears only when the step changes, not on every chunk.
                    final int per = (int) (mProgressMax * mDownloadedVal / mTotalFileSize);
                    if (per != lastPer) {
                        lastPer = per;
                        mStatus = DownloadStatus.DownloadingNow;
                        notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
                    }
                }
            } catch (IOException e) {
                retVal = DownloadResult.ConnectionFailed;
            } catch (Exception e) {
                retVal = DownloadResult.UnknownFailed;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        //body와 file 생성 한 라인 사이에서 발생할 수 있는 에러 고려
        if (body != null) {
            try {
                body.close();
            } catch (Exception e) {
                DebugLog.e(LOGTAG, "", e);
            }
        }
        if (file != null) {
            try {
                file.close();
            } catch (Exception e) {
                DebugLog.e(LOGTAG, "", e);
            }
        }

        // Cancellation overrides any other outcome, even a finished copy.
        if (isCancelled()) {
            retVal = DownloadResult.Canceled;
        } else if (retVal == DownloadResult.Ok) {
            // A stream that ends early, for example at 9000 of 10000 bytes, fails here, and the
            // partial file stays on disk for a later resume.
            if (mDownloadedVal != mTotalFileSize) {
                retVal = DownloadResult.UnknownFailed;
            }
            else {
            }
        }
        // Done is set for every outcome, failures included, and onPostExecute reports it.
        mStatus = DownloadStatus.Done;
        return retVal;
    }

    /**
     * Sends the final Done status with the last byte counts after the background work returns.
     */
    @Override
    public void onPostExecute(SSDownloadTask.DownloadResult result) {
        super.onPostExecute(result);
        if (mStatus == DownloadStatus.Done) {
            notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
        }
    }

    /**
     * Reports Canceled along with the bytes written before the copy loop stopped.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        mStatus = DownloadStatus.Canceled;
        notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
    }

    /**
     * Turns the packed ordinal back into a DownloadStatus. In this class, only notifyStatus
     * publishes these values.
     */
    @Override
    public void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (mReceiver != null) {
            mReceiver.OnDownloadTaskStatus(this, mKey, DownloadStatus.values()[values[0].intValue()], values[1], values[2]);
        }
    }

    /**
     * 다운로드 쓰레드가 종료될 때까지 기다린 후 체크섬을 확인한다.
     * @param isDelIfInvalidFile : 체크섬이 틀린 경우 해당파일을 지울지 여부
     * @return : 체크섬 확인 결과 값 리턴
     */
    public boolean validateCheckSum(boolean isDelIfInvalidFile) {
        try {
            // get blocks until the download ends. The checksum is compared only for an Ok result;
            // a cancelled task, any other result or an exception gives false.
            if (!isCancelled() && (get() == DownloadResult.Ok)) {
                if (checkValidFile() == false) {
                    if (isDelIfInvalidFile) {
                        File delFile = new File(mRealFilePath);
                        if (delFile.exists()) {
                            delFile.delete();
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
