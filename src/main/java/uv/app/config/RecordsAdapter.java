/*
 * Lists stored LotteryBean records one per row, showing the date, the result text and a logo
 * chosen by company name. A logo is set only when the company string exactly matches an entry in
 * the companies array. The list recycles rows, and each call rebinds every field.
 */
package uv.app.config;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import caltavel.results.R;

public class RecordsAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<LotteryBean> arrBeans;
	
	/**
	 * getView pairs each index with one drawable, so the order of this array must follow those
	 * checks.
	 */
	String [] companies = {
			"POWER BALL","MEGA MILLIONS",
			"EURO JACKPOT","MEGA SENA",
			"LA PRIMITIVA","FLORIDA LOTTO"
};
	
	public RecordsAdapter(Context mContext,ArrayList<LotteryBean> arrBeans) 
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
		return pos;
	}

	@Override
	public View getView(final int pos, View choiceView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(choiceView==null)
			choiceView = li.inflate(R.layout.row_lucky_nums, null);
		
		TextView tvTitle 		= (TextView) choiceView.findViewById(R.id.tvLuckDate);
		TextView tvNumber 		= (TextView) choiceView.findViewById(R.id.tvLuckNumber);
		ImageView imvLogo 	    = (ImageView) choiceView.findViewById(R.id.rowLogo);
		
		
		// Only the text before the first space is kept, so a date stored as a day, a space and a
		// time shows just the day; a value with no space is shown whole.
		tvTitle.setText(arrBeans.get(pos).getDate().split(" ")[0]);
		tvNumber.setText(arrBeans.get(pos).getResult());
		String comp = arrBeans.get(pos).getCompany();
		
		Log.d("tag12","Company "+comp);
		// The checks are separate ifs, and because the names all differ, at most one of them
		// matches.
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
		
		return choiceView;
	}

}
