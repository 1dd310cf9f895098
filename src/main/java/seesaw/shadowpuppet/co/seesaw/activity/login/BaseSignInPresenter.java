/*
 * Sends login and password-reset requests and reports each outcome to a view callback of type P.
 * Each method builds a fresh API callback, registers it with the NetworkPresenterImpl base through
 * setNetworkAdapterCallback, then starts the request with that same callback object.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class BaseSignInPresenter<P extends BaseSignInPresenter.BaseSignInPresenterCallback> extends NetworkPresenterImpl<P> {

    /**
     * Success and failure methods come in pairs, one pair for each request type.
     */
    public interface BaseSignInPresenterCallback {
        void signInDidSucceed(AccountLoginResponse loginResponse);
        void signInDidFail(NetworkAdaptor.Error error);

        void requestResetPasswordDidSucceed();
        void requestResetPasswordDidFail(NetworkAdaptor.Error error);
    }

    public BaseSignInPresenter(P callback) {
        super(callback);
    }

    public void signIn(String email,
                       String password,
                       String role) {
        NetworkAdaptor.APICallback<AccountLoginResponse> signInRequestCallback =
                new NetworkAdaptor.APICallback<AccountLoginResponse>() {
                    @Override
                    public void success(AccountLoginResponse response) {
                        // getCallback is checked for null on every response, so a result that
                        // arrives when no callback is available is dropped.
                        P callback = getCallback();
                        if (callback != null) {
                            callback.signInDidSucceed(response);
                        }
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        P callback = getCallback();
                        if (callback != null) {
                            callback.signInDidFail(error);
                        }
                    }
                };
        // Registered with the base class before the request starts, then the same object is given
        // to the login call.
        setNetworkAdapterCallback(signInRequestCallback);

        NetworkAdaptor.logIn(email, password, role, signInRequestCallback);
    }

    public void requestResetPassword(String email) {
        NetworkAdaptor.APICallback<EmptyResponse> forgotPasswordCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                P callback = getCallback();
                if (callback != null) {
                    callback.requestResetPasswordDidSucceed();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                P callback = getCallback();
                if (callback != null) {
                    callback.requestResetPasswordDidFail(error);
                }
            }
        };
        // Same pattern as signIn: registered with the base class, then passed to the reset
        // request.
        setNetworkAdapterCallback(forgotPasswordCallback);
        NetworkAdaptor.resetPassword(email, forgotPasswordCallback);
    }
}
