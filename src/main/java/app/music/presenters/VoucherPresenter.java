/*
 * Redeems a subscription voucher code with the cache flag off and reports the result
 * asynchronously to the given listener through RedeemVoucherCallback.
 */
package app.music.presenters;

import app.music.api.VoucherApi;
import app.network.callback.RedeemVoucherCallback;
import app.network.callback.ResultListener;

public class VoucherPresenter extends BaseService<VoucherApi> {

  public void redeemVoucher(String code, ResultListener postResultTo) {
    setCacheEnabled(false);
    getService().redeemSubscriptionVoucher(code, "APP").enqueue(new
        RedeemVoucherCallback(postResultTo));
  }

  @Override public Class<VoucherApi> getServiceClass() {
    return VoucherApi.class;
  }
}
