/*
 * Retrofit API declaration; Retrofit builds the implementation, and each method returns a Call
 * that runs only when executed or enqueued. Every path starts with a slash, so it resolves from
 * the host root of the base URL, replacing any path the base URL carries. Apart from the token
 * request, each call sends the caller's string as the Authorization header unchanged, so any
 * scheme prefix must already be in it. A null property, module or elevator id makes Retrofit throw
 * IllegalArgumentException when the request is built.
 */
package com.miviza.v2programmer.data.Api

import com.miviza.v2programmer.data.Api.model.battery.BatteryRequest
import com.miviza.v2programmer.data.Api.model.elevators.GetElevatorsResponse
import com.miviza.v2programmer.data.Api.model.elevators.admin_payload.AdminPayloadRequest
import com.miviza.v2programmer.data.Api.model.elevators.elevators_module.GetElevatorsModulesList
import com.miviza.v2programmer.data.Api.model.readModule.ReadModuleRequest
import com.miviza.v2programmer.data.Api.model.readModule.ReadModuleResponse
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyRequest
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyResponse
import com.miviza.v2programmer.data.Api.model.updateFirmware.UpdateFirmwareRequest
import com.miviza.v2programmer.data.Api.model.updateFirmware.UpdateFirmwareResponse
import com.miviza.v2programmer.model.login.LoginRequest
import com.miviza.v2programmer.model.login.LoginResponse
import com.miviza.v2programmer.model.login.properties.PropertiesResponse
import com.miviza.v2programmer.model.login.propertymodules.GetAllModuleResponse
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.pair.PairRequest
import com.miviza.v2programmer.model.publickey.BatteryResponse
import com.miviza.v2programmer.model.publickey.PublicKeyRequest
import com.miviza.v2programmer.model.publickey.PublicKeyResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface WebService {

    /**
     * The only endpoint with no Authorization header, so it is the one that can be called before
     * any token is held.
     */
    @POST("/api/sdk/install/v2/property_users/token")
    fun getAuthCode(@Body authRequest: LoginRequest) : Call<LoginResponse>

    /**
     * Module requests are scoped by property_id in the path; the same TestModuleRequest body is
     * also used by the elevator test endpoint below.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/modules/test")
    fun getTestKey(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Body testKeyRequest: TestModuleRequest
    ):
            Call<TestModuleResponse>

    /**
     * Sends a PublicKeyRequest and gets back a PublicKeyResponse, the type the pair endpoint also
     * returns.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/modules/publicKey")
    fun getPublicKey(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Body publicKeyRequest: PublicKeyRequest
    ):
            Call<PublicKeyResponse>

    /**
     * The body parameter is named publicKeyRequest but carries a PairRequest; its reply is parsed
     * as PublicKeyResponse.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/modules/pair")
    fun getPairKey(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Body publicKeyRequest: PairRequest
    ):
            Call<PublicKeyResponse>

    /**
     * Module sync; SyncKeyResponse is shared with the elevator sync and admin endpoints.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/modules/sync")
    fun getSyncKey(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Body testKeyRequest: SyncKeyRequest
    ):
            Call<SyncKeyResponse>
    /**
     * Needs both property_id and module_id in the path and answers with BatteryResponse.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/modules/{module_id}/module_battery_levels")
    fun addBatteryLevel(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Path("module_id") module_id: Int?,
        @Body batteryRequest: BatteryRequest
    ):
            Call<BatteryResponse>
    
    /**
     * Posts to the ota path with an UpdateFirmwareRequest body.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/modules/ota")
    fun updateFirmware(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Body updateFirmwareRequest: UpdateFirmwareRequest
    ):
            Call<UpdateFirmwareResponse>
    /**
     * Posts a ReadModuleRequest and returns ReadModuleResponse.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/modules/read")
    fun readModule(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Body readModuleRequest: ReadModuleRequest
    ):
            Call<ReadModuleResponse>


    /**
     * Takes only the token, no property id, and returns PropertiesResponse.
     */
    @GET("/api/sdk/install/v2/properties")
    fun getProperyId(
        @Header("Authorization") authToken: String
    ):
            Call<PropertiesResponse>
    /**
     * Lists modules of one property as GetAllModuleResponse.
     */
    @GET("/api/sdk/install/v2/properties/{property_id}/modules")
    fun getListAllModules(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?
    ):
            Call<GetAllModuleResponse>
    // Elevator Modules

    @GET("/api/sdk/install/v2/properties/{property_id}/elevators")
    fun getListAllElevators(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?
    ):
            Call<GetElevatorsResponse>


    /**
     * The trailing comma after elevator_id is valid Kotlin syntax and adds no parameter.
     */
    @GET("/api/sdk/install/v2/properties/{property_id}/elevators/{elevator_id}/elevator_modules")
    fun getListModulesElevators(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Path("elevator_id") elevator_id: Int?,

    ):
            Call<GetElevatorsModulesList>

    /**
     * Elevator variants put elevator_id after property_id in the path, nesting under
     * elevator_modules.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/elevators/{elevator_id}/elevator_modules/test")
    fun getTestKeyPayloadElevator(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Path("elevator_id") elevator_id: Int?,
        @Body testModuleRequest: TestModuleRequest
    ):
            Call<TestModuleResponse>
    @POST("/api/sdk/install/v2/properties/{property_id}/elevators/{elevator_id}/elevator_modules/sync")
    fun getSyncKeyPayloadElevator(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Path("elevator_id") elevator_id: Int?,
        @Body syncKeyRequest: SyncKeyRequest
    ):
            Call<SyncKeyResponse>
    /**
     * Admin payload reuses SyncKeyResponse as its reply type.
     */
    @POST("/api/sdk/install/v2/properties/{property_id}/elevators/{elevator_id}/elevator_modules/admin")
    fun getAdminKeyPayloadElevator(
        @Header("Authorization") authToken: String,
        @Path("property_id") property_id: Int?,
        @Path("elevator_id") elevator_id: Int?,
        @Body adminPayloadRequest: AdminPayloadRequest
    ):
            Call<SyncKeyResponse>
}
