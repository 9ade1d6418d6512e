package com.dravaren.launcher.google;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.APKExpansionPolicy;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.launcher.IExpansionPolicy;
import com.dravaren.launcher.IExpansionPolicyCredentials;
import com.dravaren.security.Security;

import java.security.PublicKey;

import org.json.JSONObject;

public class GoogleExpansionPolicy implements IExpansionPolicy {

   final APKExpansionPolicy m_AEP;
   final LicenseChecker m_LicenseChecker;
   
   public GoogleExpansionPolicy(Context context) {

      String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      m_AEP = new APKExpansionPolicy(context, new AESObfuscator(Security.getSalt(), context.getPackageName(), deviceId));
      // Clearing the policy drops any response stored earlier, so the expansion getters hold no
      // values until a new license response arrives.
      m_AEP.resetPolicy();
      
      PublicKey key = Security.getPublicKey();
      // Any failure here, such as a missing package, malformed JSON or an absent RSA_KEY, is
      // caught and ignored, leaving the built-in key in use.
      try {
         ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
         Bundle md = ai.metaData;
         if(md != null) {
            // The meta-data name is the package name plus ".STORE_CONFIG", e.g.
            // com.example.app.STORE_CONFIG.
            Object config = md.get(context.getPackageName() + ".STORE_CONFIG");
            if(config != null) {
               JSONObject jconfig = new JSONObject(config.toString());
               String rsa = jconfig.getString("RSA_KEY");
               if(rsa != null) {
                  key = Security.generatePublicKey(rsa);
               }
            }
         }
      } catch(Throwable t) {
      }
      
      m_LicenseChecker = new LicenseChecker(context, m_AEP, key);
   }
   
   @Override
   public void checkAccess(LicenseCheckerCallback callback) {
      m_LicenseChecker.checkAccess(callback);
   }
   
   @Override
   public IExpansionPolicyCredentials getCredentials() {
      // No credentials are provided, so callers always receive null.
      return null;
   }
   @Override
   public String getExpansionFileName(int index) {
      return m_AEP.getExpansionFileName(index);
   }
   @Override
   public long getExpansionFileSize(int index) {
      return m_AEP.getExpansionFileSize(index);
   }
   @Override
   public String getExpansionURL(int index) {
      return m_AEP.getExpansionURL(index);
   }
   @Override
   public int getExpansionURLCount() {
      return m_AEP.getExpansionURLCount();
   }
}
