/*
 * Binds NotifBean items to notification rows that show a title and two messages, reusing recycled
 * views. Tapping the second message starts ViewNotifActivity with that row's bean serialized under
 * "bean", and the activity takes its content from that bean.
 */
package uv.app.config;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import caltavel.results.R;
import caltavel.results.ViewNotifActivity;

public class NotifAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<NotifBean> arrBeans;

	public NotifAdapter(Context mContext,ArrayList<NotifBean> arrBeans)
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
		// The position serves as the item id.
		return pos;
	}

	@Override
	public View getView(final int pos, View choiceView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Recycled rows skip inflation and are fully rebound below.
		if(choiceView==null)
			choiceView = li.inflate(R.layout.item_notification, null);

		TextView tvTitle 		= (TextView) choiceView.findViewById(R.id.tvNTitle);
		TextView tvText 		= (TextView) choiceView.findViewById(R.id.tvNText);
		TextView tvMsg2 		        = (TextView) choiceView.findViewById(R.id.tvNText2);

		tvTitle.setText(arrBeans.get(pos).getTitle());
		tvText.setText(arrBeans.get(pos).getMsg1());
		tvMsg2.setText(arrBeans.get(pos).getMsg2());

		tvMsg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,ViewNotifActivity.class);
				// ViewNotifActivity reads this key, so it does not rebuild the bean from separate
				// extras and leaves the badge untouched.
				i.putExtra("bean",arrBeans.get(pos));
				mContext.startActivity(i);
			}
		});

		return choiceView;
	}


}
