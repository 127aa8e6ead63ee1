/*
 * Fills list rows from NotifBean items, each row showing a date, two messages and a logo chosen by
 * company name. Tapping the second message opens ViewNotifActivity with that row's bean under the
 * "bean" extra. Rows are reused whenever the list passes back a recycled view.
 */
package uv.app.config;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import caltavel.results.R;
import caltavel.results.ViewNotifActivity;

public class LotterNotifAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<NotifBean> arrBeans;
	/**
	 * Order matters, because getView pairs each index with a fixed drawable; index 0, for example,
	 * gets the POWER BALL icon.
	 */
	String [] companies = {
			"POWER BALL","MEGA MILLIONS",
			"EURO JACKPOT","MEGA SENA",
			"LA PRIMITIVA","FLORIDA LOTTO"
	};

	public LotterNotifAdapter(Context mContext,ArrayList<NotifBean> arrBeans)
	{
		this.mContext=mContext;
		this.arrBeans=arrBeans;
	}


	@Override
	public int getCount() {
		return arrBeans.size();
	}

	@Override
	public Object getItem(int index) {
		return arrBeans.get(index);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the row id.
		return pos;
	}

	@Override
	public View getView(final int pos, View choiceView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A view is inflated only when no recycled one is offered; a recycled row is fully
		// refilled below.
		if(choiceView==null)
			choiceView = li.inflate(R.layout.row_lotter_notif, null);

		TextView tvDate 		= (TextView) choiceView.findViewById(R.id.tvLNDate);
		TextView tvMsg1 		= (TextView) choiceView.findViewById(R.id.tvLNMsg1);
		TextView tvMsg2 		= (TextView) choiceView.findViewById(R.id.tvLNMsg2);
		ImageView imvLogo 	= (ImageView) choiceView.findViewById(R.id.imvLNCompany);

		NotifBean bean	= arrBeans.get(pos);
		String comp		= arrBeans.get(pos).getCompany();

		tvDate.setText(bean.getDate());
		tvMsg1.setText(bean.getMsg1());
		tvMsg2.setText(bean.getMsg2());

		Log.d("tag12","Company "+comp);
		// Names must match exactly, including case, so "Power Ball" matches no entry.
		if(comp.equals(companies[0]))
		{
			//POWER BALL
			imvLogo.setImageResource(R.drawable.powerballic);
		}
		if(comp.equals(companies[1]))
		{
			//MEGA MILLIONS
			imvLogo.setImageResource(R.drawable.megamillionic);

		}
		if(comp.equals(companies[2]))
		{
			//EURO JACKPOT
			imvLogo.setImageResource(R.drawable.euroic);
		}
		if(comp.equals(companies[3]))
		{
			//MEGA SENA
			imvLogo.setImageResource(R.drawable.megasenaic);
		}
		if(comp.equals(companies[4]))
		{
			//LA PRIMITIVA
			imvLogo.setImageResource(R.drawable.lapremetiveic);
		}
		if(comp.equals(companies[5]))
		{
			//FLORIDA LOTTO
			imvLogo.setImageResource(R.drawable.floridaic);
		}

		// The listener is replaced on every bind, and because pos is final each row's listener
		// opens its own bean.
		tvMsg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,ViewNotifActivity.class);
				i.putExtra("bean",arrBeans.get(pos));
				mContext.startActivity(i);
			}
		});

		return choiceView;
	}


}
