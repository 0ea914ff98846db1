/*
 * Static login entry point and a static session holder built on fm. a(email, password, callback)
 * picks the request parameters, and the list overload sends them to "v1/user/login" through gr.c
 * with a new fu built from password and callback. a(ft) stores a session that e() returns.
 */
package com.flurry.android.monolithic.sdk.impl;

import android.text.TextUtils;

import com.flurry.android.impl.appcloud.AppCloudModule;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ft
  extends fm
{
  /**
   * Shared by all callers; null until a(ft) sets it.
   */
  private static ft g = null;
  
  public ft() {}
  
  public ft(JSONObject json)
  {
    a(json);
  }
  
  public static ft e()
  {
    return g;
  }
  
  public static void a(String email, String password, hz callback)
    throws Exception
  {
    List params = new ArrayList();
    // Log in by the stored user id when the credentials match the saved ones
    if ((TextUtils.equals(email, fy.f())) && (TextUtils.equals(password, fy.g())) && (!TextUtils.isEmpty(fy.d())))
    {
      params.add(new BasicNameValuePair("userid", fy.d()));
      params.add(new BasicNameValuePair("password", password));
    }
    else
    {
      // Otherwise the email is sent instead of a user id; both branches send the password.
      params.add(new BasicNameValuePair("email", email));
      params.add(new BasicNameValuePair("password", password));
    }
    a(params, password, callback);
  }
  
  static void a(List<NameValuePair> params, String password, hz callback)
  {
    // When this module check fails, the callback gets a 400 result at once and no request is made.
    if (!AppCloudModule.getInstance().e()) {
      callback.a(new hy(400, "Bad response"));
    }
    else
    {
      try
      {
        gr.c(false, "v1/user/login", params, new fu(password, callback));
      }
      catch (Exception e)
      {
        // An exception raised while starting the request is printed and not passed to the
        // callback.
        e.printStackTrace();
      }
    }
  }
  
  public static void a(ft session)
  {
    g = session;
  }
  
  public void d(String email)
  {
    this.d = email;
  }
  
  public void e(String password)
  {
    this.e = password;
  }
}
