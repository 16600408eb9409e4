package it.nexi.mpos;

/** Carries the POS app's answer, a JSON A2ASDKResponse, back to the library. */
interface ILorroLorIPCCallback {
    void onResponse(String ipcResult);
}
