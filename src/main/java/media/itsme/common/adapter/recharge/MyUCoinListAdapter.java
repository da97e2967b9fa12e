/*
 * Shows purchasable coin products as list rows, each giving the coin count, a price and an
 * extra-diamond label. The row price is in THB or USD depending on the controller's isLinePay.
 * Tapping a row's bill area passes that row's CoinProduct to RechargeController.recharge, so the
 * controller should be set before rows are bound.
 */
package media.itsme.common.adapter.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import media.itsme.common.R;
import media.itsme.common.adapter.base.SimpleRecyclerListAdapter;
import media.itsme.common.controllers.pay.RechargeController;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class MyUCoinListAdapter extends SimpleRecyclerListAdapter {

	private RechargeController rechargeController;

	public void setRechargeController(RechargeController rechargeController) {
		this.rechargeController = rechargeController;
	}

	public MyUCoinListAdapter() {
		// This tag is written to the crash log on each bind.
		setSonTag("MyUCoinListAdapter");
	}

	/**
	 * Plain data holder; money is shown with a USD prefix and thbMoney with a THB prefix.
	 */
	public static class CoinProduct {
		public int coin;
		public float money;
		public String productId;
        public float thbMoney;
        public int extraDiamonds;
		public CoinProduct(int coin,float money,String productId,float thbMoney, int extraDiamonds) {
			this.coin = coin;
			this.money = money;
			this.productId = productId;
            this.thbMoney = thbMoney;
            this.extraDiamonds = extraDiamonds;
		}
	}

	private class CoinViewHolder extends SimpleRecyclerViewHolder {

		/**
		 * The last bound model; the click handler reads it when tapped, so a recycled holder
		 * charges for whatever row it currently shows.
		 */
		CoinProduct product;
		private int coin;
		private String productId;
		private TextView coinText;
		private TextView moneyText;
		private TextView extraCoinText;

		public CoinViewHolder(View parent) {
			super(parent);

			coinText = (TextView) parent.findViewById(R.id.txt_coin);
			moneyText = (TextView) parent.findViewById(R.id.txt_money);
			extraCoinText = (TextView) parent.findViewById(R.id.txt_extra_coin);

            // Set once per holder; a tap with no controller set does nothing.
            parent.findViewById(R.id.layout_bill).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(MyUCoinListAdapter.this.rechargeController != null){
                        MyUCoinListAdapter.this.rechargeController.recharge(product);
                    }
                }
            });
		}


		@Override
		public void updateFromModel(Object model) {
			// A null model leaves the row showing its previous values.
			if (model != null) {
				product = (CoinProduct) model;
				coin = product.coin;
				coinText.setText(""+coin);
                // The controller is used here without a null check, so setRechargeController must
                // have been called before any row is bound.
                if(rechargeController.isLinePay()){
                    moneyText.setText("THB "+product.thbMoney);
                }else{
                    moneyText.setText("USD "+product.money);
                }

				int extra_diamond = product.extraDiamonds;
				// Zero hides the label; any other count is shown through the extra_diamonds format
				// string, for example 5 for five extra diamonds.
				if(extra_diamond == 0){
					extraCoinText.setVisibility(View.GONE);
				}else{
					extraCoinText.setVisibility(View.VISIBLE);
					extraCoinText.setText(extraCoinText.getContext().getString(R.string.extra_diamonds, extra_diamond));
				}

				productId = product.productId;
			}
		}



	}


	@Override
	public SimpleRecyclerViewHolder onCreateSimpleViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		// attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
		// layout parameters.
		View view = LayoutInflater.from(context).inflate(R.layout.item_my_u_coin, parent, false);
		return new CoinViewHolder(view);
	}
}
