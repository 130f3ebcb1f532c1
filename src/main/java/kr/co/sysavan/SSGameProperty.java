/*
 * Stores game settings of four types in a preference store, either as plain typed values or, when
 * encrypt mode is on, as encrypted text under an encrypted key. In encrypt mode each typed setter
 * and getter converts its value to and from a string and goes through setString or getString, so
 * every encrypted value shares one path. Mode and seed are static and shared, so they should be
 * set before any read or write. A value written in one mode or with one seed is looked up under a
 * different key in the other and comes back as the default.
 */
package kr.co.sysavan;

import android.app.Application;

import app.files.SsCrypto;
import app.launch.AppContext;
import app.launch.PreferenceStore;

public class SSGameProperty {
    /* 암호화 모드 */
    public static boolean mEncryptMode = false;
    /* 암호화 키 */
    public static String mDefaultSeed = "changeme_seed_16";	//	임시 디폴드
    /**
     * Shared cipher for values; keys are encrypted through the static cryptoHelper instead.
     */
    public static SsCrypto mCrypto = new SsCrypto();

    /* Utilities */
    public static void setApplication(Application app) {
        AppContext.setApp(app);
    }
    public static void dump() { PreferenceStore.dump(); }

    /* 암호화모드 세팅 */
    public static void setEncryptMode(boolean encryptMode) {
        mEncryptMode = encryptMode;
    }
    /* 암호화 키 설정 */
    public static void setEncryptSeed(String seed) {
        mDefaultSeed = seed;
        // Keeps only the first 16 characters, so a 20-character seed loses its last 4; shorter
        // seeds are kept as given.
        if(mDefaultSeed.length() > 16) {
            mDefaultSeed = mDefaultSeed.substring(0, 16);   //  길이제한
        }
    }

    /* Bool 설정 */
    public static void setBool(String key, boolean bValue) {
        if(mEncryptMode)
            setString(key, Boolean.toString(bValue));
        else
            PreferenceStore.setPrefBoolean(key, bValue);
    }
    /* Double 설정 */
    public static void setDouble(String key, double dValue) {
        if(mEncryptMode)
            setString(key, Double.toString(dValue));
        else
            PreferenceStore.setPrefString(key, Double.toString(dValue));
    }
    /* Integer 설정 */
    public static void setInt(String key, int nValue) {
        if(mEncryptMode)
            setString(key, Integer.toString(nValue));
        else
            PreferenceStore.setPrefInt(key, nValue);
    }
    /* String 설정 */
    public static void setString(String key, String sValue) {
        if(mEncryptMode) {
            try {
                // Line breaks and spaces are stripped from the encrypted key so it matches the key
                // getString builds the same way; an encryption failure is only printed and nothing
                // is stored.
                String enKey = SsCrypto.cryptoHelper.encrypt(mDefaultSeed, key).replace("\n", "").replace("\r", "").replace(" ", "");
                PreferenceStore.setPrefString(enKey, mCrypto.encryptText(mDefaultSeed, sValue));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            PreferenceStore.setPrefString(key, sValue);
    }

    /* Bool 읽기 */
    public static boolean getBool(String key, boolean bDefault) {
        if(mEncryptMode) {
            boolean bResult = bDefault;
            try {
                String defStr = Boolean.toString(bDefault);
                String resultStr = getString(key, defStr);
                // parseBoolean never throws: any text other than "true" in any case gives false,
                // including the empty string getString returns for a null decrypt, so that case
                // yields false rather than bDefault.
                bResult = Boolean.parseBoolean(resultStr);
            } catch (Exception e) {
            }
            return bResult;
        }
        else
            return PreferenceStore.getPrefBoolean(key, bDefault);
    }
    /* Double 읽기 */
    public static double getDouble(String key, double dDefault) {
        if(mEncryptMode) {
            double dResult = dDefault;
            try {
                String defStr = Double.toString(dDefault);
                String resultStr = getString(key, defStr);
                // Empty or non-numeric text makes parseDouble throw, which leaves dDefault as the
                // answer.
                dResult = Double.parseDouble(resultStr);
            } catch(Exception e) {
            }
            return dResult;
        }
        else {
            // Kept as text so the full double comes back; a value stored earlier as a float is
            // still read as one.
            try {
                return Double.parseDouble(PreferenceStore.getPrefString(key, Double.toString(dDefault)));
            } catch (ClassCastException e) {
                // The default is narrowed to float for this read, so precision beyond float is
                // lost on this path.
                return (double)PreferenceStore.getPrefFloat(key, (float)dDefault);
            }
        }
    }
    /* Integer 읽기 */
    public static int getInt(String key, int nDefault) {
        if(mEncryptMode) {
            int nResult = nDefault;
            try {
                String defStr = Integer.toString(nDefault);
                String resultStr = getString(key, defStr);
                // An empty or non-numeric result makes parseInt throw, which leaves nDefault as
                // the answer.
                nResult = Integer.parseInt(resultStr);
            } catch(Exception e) {
            }
            return nResult;
        }
        else
            return PreferenceStore.getPrefInt(key, nDefault);
    }

    /* String 읽기 */
    public static String getString(String key, String sDefault) {
        if(mEncryptMode) {
            String result = sDefault;
            try {
                String enKey = SsCrypto.cryptoHelper.encrypt(mDefaultSeed, key).replace("\n", "").replace("\r", "").replace(" ", "");  //  key
                // The default is encrypted before the lookup so that, when the key is absent, the
                // decrypt below turns it back into sDefault and both cases share one path.
                String tmpStr = PreferenceStore.getPrefString(enKey, mCrypto.encryptText(mDefaultSeed, sDefault));	//	result
                result = mCrypto.decryptText(mDefaultSeed, tmpStr);
                // A null decrypt becomes an empty string, not sDefault; on any exception sDefault
                // is returned instead.
                if(result == null) {
                    result = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        else
            return PreferenceStore.getPrefString(key, sDefault);
    }
}
