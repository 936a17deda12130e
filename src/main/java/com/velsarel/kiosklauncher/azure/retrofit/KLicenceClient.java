/*
 * Retrofit calls that activate and deactivate a licence, each answered with a LicenceResult; paths
 * lack a leading slash, so they resolve under the base URL's path.
 */
package com.velsarel.kiosklauncher.azure.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface KLicenceClient {

    @POST("Licence/ActivateType")
    Call<LicenceResult> activateLicence(@Body ActivateLicenceBody body);

    @POST("Licence/Deactivate")
    Call<LicenceResult> deactivateLicence(@Body DeactivateLicenceBody body);

}
