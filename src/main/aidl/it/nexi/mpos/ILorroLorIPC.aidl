package it.nexi.mpos;

import it.nexi.mpos.ILorroLorIPCCallback;

/** The service that the POS app serves for action "aidlnexipos". */
interface ILorroLorIPC {
    void resetSession();
    void generateCodeChallenge(ILorroLorIPCCallback callback);
    void getAuthorizationToken(String appId, String code, String requestUri, ILorroLorIPCCallback callback);
    void softposPayment(String appId, String deviceId, String paymentData, String merchantUsername, String paymentAssertion, ILorroLorIPCCallback callback);
}
