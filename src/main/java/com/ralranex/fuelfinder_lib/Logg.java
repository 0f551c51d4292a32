/*
 * Wraps android.util.Log so messages go out under the "GFF" tag only while a static debug flag is
 * set. setDebugBuild sets the flag from a Context: it fetches the installed package's signing
 * signatures and sets it when any equals DEBUB_SIG, or when the lookup throws. Until setDebugBuild
 * runs the flag is false, so every wrapper stays silent, and once it is set nothing here clears
 * it. UncaughtExceptionHelper also reads the flag through isDebugBuild to decide whether to write
 * its crash file.
 */
package com.ralranex.fuelfinder_lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

public class Logg
{
    private static final String TAG = "GFF";

    /**
     * Compared with Signature.equals, which matches on the encoded certificate bytes.
     */
    private static final Signature DEBUB_SIG = new Signature("3082030d308201f5a00302010202041d448c26300d06092a864886f70d01010b05003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3133313132353231313833345a170d3433313131383231313833345a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730820122300d06092a864886f70d01010105000382010f003082010a0282010100c9d17ecf11a928c3b10f57ee900a1942ea1061bbdc210b9b85cbb62e3065f7f489c3c093cca62450d68de1b11d376376f1a8fddd1900a7c71b99ce13e8c863228157592a096333b5f28f10bfb0b16e35269e084f8a29d5b8599549fc7c6961c52976a440b9fced8dedb7611822ef617a6c24b1d771cb5c5d20c4aa6a435a05bec8e623f92939f4343b87e602a1433142d2d1b8649dd5fe448eacf1f8cd12a8f1c209076548577aa135e04e3b4f6dbfab4e55fbdbeced81cbd0b027aeab7acf7da9e220aaacab601b91012420bb74133f80f132cc974c77de07daacdfb59ecd7fc4427341c03eee5c24a70198a522c7db7999febe36111e4dcc8178968bebccad0203010001a321301f301d0603551d0e0416041472b55deb822011966f509932eb26f13c07bd4bab300d06092a864886f70d01010b05000382010100865fb517c9165ae005a7d896b6740fb5ab9158e392599d2a266f63a0fff860db70516f5498ecc5042a6337b79770289fd5b85716646c41f12486252f0da0bcd162b0a1a93691515581ab8bb779551b5e705924538ee1b0353446065aaf9e5e420accec3226aa7de642dde7835b77e0e702cdec53a0ee2c276a232ac2acaa7501ba6154e1a0f2145faa2dda705f7457601ee0942294a74dc81eb911650cc4a0c24c36b7f4b1a1ef7d05d79c7fc17654a09e38af9a509b0c81cc25293eb4ae608f3fa690efb45b703c8681a01372f80dbb5b4984da40ca20d43b1f6daaf96e070987c62c27e6f767afcc320eca04b5dc1c6b1c82c93cb1bbdb5e70abf8e063e65e");

    private static boolean sIsDebugBuild = false;

    public static void e(String msg)
    {
        if (isDebugBuild())
        {
            Log.e(TAG, msg);
        }
    }

    public static void d(String msg)
    {
        if (isDebugBuild())
        {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg)
    {
        if (isDebugBuild())
        {
            Log.i(TAG, msg);
        }
    }

    public static void v(String logTag, String msg)
    {
        if (isDebugBuild())
        {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg)
    {
        if (isDebugBuild())
        {
            Log.w(TAG, msg);
        }
    }

    public static void wtf(String msg)
    {
        if (isDebugBuild())
        {
            Log.wtf(TAG, msg);
        }
    }

    public static void setDebugBuild(Context context)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES is required for pi.signatures to be filled.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature sig : pi.signatures)
            {
                // The loop does not stop at a match; one matching signature among several is
                // enough.
                if (sig.equals(DEBUB_SIG))
                {
                    sIsDebugBuild = true;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as the package lookup throwing or signatures being null, turns
            // debug logging on.
            sIsDebugBuild = true;
        }
    }

    public static boolean isDebugBuild()
    {
        return sIsDebugBuild;
    }

}
