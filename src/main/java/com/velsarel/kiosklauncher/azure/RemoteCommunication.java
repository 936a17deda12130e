/*
 * Static helpers that talk to the remote service through the Retrofit clients held on
 * KioskLauncher, covering device registration, push-token upload and licence activation and
 * deactivation. Every request is sent with enqueue, so each method returns at once and its result
 * arrives later in a callback. Those callbacks save state through PreferencesHelper and report
 * outcomes by posting InternalEvent names on EventBus or by calling a listener. registerDevice has
 * to succeed before sendFCMToken is useful, because the token request sends the subscription key
 * that registration saves. Each outer try/catch only covers building and enqueueing the call, not
 * exceptions thrown later inside a callback.
 */
package com.velsarel.kiosklauncher.azure;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.azure.retrofit.ActivateLicenceBody;
import com.velsarel.kiosklauncher.azure.retrofit.DeactivateLicenceBody;
import com.velsarel.kiosklauncher.azure.retrofit.LicenceResult;
import com.velsarel.kiosklauncher.azure.retrofit.RegisterDeviceBody;
import com.velsarel.kiosklauncher.azure.retrofit.RegisterFCMTokenBody;
import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceActivationListener;
import com.velsarel.kiosklauncher.helper.LicenceDeactivationListener;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

  public class RemoteCommunication {

    /**
     * isProvisioningKey only chooses which set of event names gets posted, the plain ones or the
     * _PROVISIONING ones. A null Boolean fails when it is unboxed at the first check, and the
     * outer catch then logs it without posting any event.
     */
    public static void registerDevice(final String registrationKey, final Boolean isProvisioningKey) {
        try {

          if(!isProvisioningKey) {
            EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_START"));
          }
          else {
            EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_START_PROVISIONING"));
          }

          KioskLauncher.klrClient.registerDevice(new RegisterDeviceBody(PreferencesHelper.getInstance().getDeviceUID(), registrationKey)).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {

              if (response.isSuccessful()) {
                JsonObject result = response.body().getAsJsonObject();

                // The subscription key is saved first because sendFCMToken reads it back from
                // preferences to authorise the token upload.
                PreferencesHelper.getInstance().setSubscriptionKey(result.get("subscriptionkey").getAsString());
                PreferencesHelper.getInstance().setRegistrationKey(registrationKey);
                PreferencesHelper.getInstance().setRemotelyRegistered(true);

                // Start polling for changes to config value
                AutomaticConfigPollingIntentService.startPoll(KioskLauncher.getInstance().getApplicationContext(), new Intent(KioskLauncher.getInstance().getApplicationContext(), AutomaticConfigPollingIntentService.class), false);

                // Clear the provisioning registration key
                PreferencesHelper.getInstance().setProvisioningRegistrationKey("");

                // Passing null makes sendFCMToken upload whatever token Firebase returns. The
                // saved flag stops the token being sent again after it has once succeeded.
                if (!PreferencesHelper.getInstance().sentFCMTokenToServer()) {
                  sendFCMToken(null);
                }

                if(!isProvisioningKey) {
                  EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_SUCCESS"));
                } else {
                  EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING"));
                }
              } else {
                // This branch handles non-2xx responses, and the device's registration state stays
                // unchanged.
                Timber.d("Failed to register device, response code %s", response.code());

                if (!isProvisioningKey) {
                  EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_FAIL"));
                } else {
                  EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING"));
                }
              }
            }

            // Transport errors such as no network post the same fail event as a rejected response.
            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
              Timber.d(t);
              if (!isProvisioningKey) {
                EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_FAIL"));
              } else {
                EventBus.getDefault().post(new InternalEvent("TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING"));
              }
            }
          });
        } catch (Exception e) {
          // Only exceptions thrown while the call is being built or enqueued reach this catch.
          Timber.d(e);
        }
    }

    /**
     * A non-null token is sent in place of the one Firebase reports. Firebase is still queried,
     * and nothing is sent unless that query succeeds.
     */
    public static void sendFCMToken(final String token) {
        try {
          final PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
          FirebaseMessaging.getInstance().getToken().addOnSuccessListener(fcmToken -> {
            final String tokenToSend = (token == null ? fcmToken : token);

            // The subscription key comes from registerDevice, so it is unset until registration
            // has succeeded.
            KioskLauncher.klrClient.registerFCMToken(PreferencesHelper.getInstance().getSubscriptionKey(), new RegisterFCMTokenBody(PreferencesHelper.getInstance().getDeviceUID(), tokenToSend)).enqueue(new Callback<ResponseBody>() {
              @Override
              public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                  // pushFailMessage ends up as one of three values: null on success, "Unknown
                  // error" for a non-2xx reply, or the exception text on a transport failure.
                  preferencesHelper.setSentFCMTokenToServer(true);

                  KioskLauncher.pushFailMessage = null;
                } else {
                  Timber.d(response.toString());

                  preferencesHelper.setSentFCMTokenToServer(false);

                  KioskLauncher.pushFailMessage = "Unknown error";
                }
              }

              @Override
              public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Timber.d(t);

                preferencesHelper.setSentFCMTokenToServer(false);

                KioskLauncher.pushFailMessage = t.getMessage();
              }
            });
          });
        } catch (Exception e) {
          Timber.d(e);
        }
    }

    /**
     * When no listener is given, a successful activation is handed to
     * LicenceHelper.activateLicence(null, key) and any exception it throws is ignored. A failure
     * with no listener is only logged.
     */
    public static void activateLicence(final LicenceActivationListener listener, final String key) {
        try {
          ActivateLicenceBody licenceBody = new ActivateLicenceBody();
          licenceBody.licenceKey = key;
          licenceBody.androidID = PreferencesHelper.getInstance().getDeviceUID();
          licenceBody.type = 4;

          KioskLauncher.kLicenceClient.activateLicence(licenceBody).enqueue(new Callback<LicenceResult>() {
            @Override
            public void onResponse(@NonNull Call<LicenceResult> call, @NonNull Response<LicenceResult> response) {
              // Retrofit gives a null body for non-2xx responses, so those responses are only
              // logged and the listener gets no callback.
              if (response.body() != null) {
                Timber.d("Message %s", response.body().message);
                Timber.d("Status %s", response.body().status);

                // The match is exact and case-sensitive, so a status such as "OK" takes the
                // failure path.
                if (response.body().status.contentEquals("ok")) {
                  Timber.d("Licence Activated!");
                  if (listener != null)
                    listener.onActivationSuccess(key);
                  else
                    try {
                      LicenceHelper.getInstance().activateLicence(null, key);
                    } catch (Exception ignored) { }
                } else if (listener != null) {
                  listener.onActivationFailure(response.body().message);
                }
              } else {
                Timber.d(response.toString());
              }
            }

            @Override
            public void onFailure(@NonNull Call<LicenceResult> call, @NonNull Throwable t) {
              Timber.d(t);
              if (listener != null)
                listener.onActivationFailure(t.getMessage());
            }
          });
        } catch (Exception e) {
          Timber.d(e);
        }
    }

    /**
     * This follows activateLicence but sends no type field, and a success with no listener does
     * nothing more.
     */
    public static void deactivateLicence(final LicenceDeactivationListener listener, final String key) {
        try {
          DeactivateLicenceBody licenceBody = new DeactivateLicenceBody();
          licenceBody.licenceKey = key;
          licenceBody.androidID = PreferencesHelper.getInstance().getDeviceUID();

          KioskLauncher.kLicenceClient.deactivateLicence(licenceBody).enqueue(new Callback<LicenceResult>() {
            @Override
            public void onResponse(@NonNull Call<LicenceResult> call, @NonNull Response<LicenceResult> response) {
              if (response.body() != null) {
                Timber.d("Message %s", response.body().message);
                Timber.d("Status %s", response.body().status);

                if (response.body().status.contentEquals("ok")) {
                  Timber.d("Licence Deactivated!");
                  if (listener != null)
                    listener.onDeactivationSuccess();
                } else if (listener != null) {
                  listener.onDeactivationFailure(response.body().message);
                }
              } else {
                Timber.d(response.toString());
              }
            }

            @Override
            public void onFailure(@NonNull Call<LicenceResult> call, @NonNull Throwable t) {
              Timber.d(t);
              if (listener != null)
                listener.onDeactivationFailure(t.getMessage());
            }
          });
        } catch (Exception e) {
          Timber.d(e);
        }
    }

    /**
     * Outcomes go out as EventBus events instead of through a listener. When retry is true, each
     * rejection or transport failure starts a fresh request with retryCount one higher.
     */
    public static void activateLicenceSimple(final String key, final boolean retry, final int retryCount) {
      try {
        ActivateLicenceBody licenceBody = new ActivateLicenceBody();
        licenceBody.licenceKey = key;
        licenceBody.androidID = PreferencesHelper.getInstance().getDeviceUID();
        licenceBody.type = 4;

        KioskLauncher.kLicenceClient.activateLicence(licenceBody).enqueue(new Callback<LicenceResult>() {
          @Override
          public void onResponse(@NonNull Call<LicenceResult> call, @NonNull Response<LicenceResult> response) {
            if (response.body() != null) {
              Timber.d("Message %s", response.body().message);
              Timber.d("Status %s", response.body().status);

              if (response.body().status.contentEquals("ok")) {
                Timber.d("Licence Activated!");

                EventBus.getDefault().post(new InternalEvent("TYPE_LICENCE_ACTIVATION_SUCCESS"));
                LicenceHelper.getInstance().activateLicence(null, key);
              } else {
                EventBus.getDefault().post(new InternalEvent("TYPE_LICENCE_ACTIVATION_FAIL", response.body().message));

                // Starting from 0, retries are made with counts 1 through 6. The call made with
                // count 6 fails the check, which gives seven attempts in all.
                if (retry && retryCount <= 5) {
                  activateLicenceSimple(key, true, retryCount + 1);
                }
              }
            } else {
              // A null body posts no event and starts no retry.
              Timber.d(response.toString());
            }
          }

          @Override
          public void onFailure(@NonNull Call<LicenceResult> call, @NonNull Throwable t) {
            Timber.d(t);
            // Unlike the rejection event above, this fail event carries no message text.
            EventBus.getDefault().post(new InternalEvent("TYPE_LICENCE_ACTIVATION_FAIL"));
            if (retry && retryCount <= 5) {
              activateLicenceSimple(key, true, retryCount + 1);
            }
          }
        });
      } catch (Exception e) {
        Timber.d(e);
      }
    }
}
