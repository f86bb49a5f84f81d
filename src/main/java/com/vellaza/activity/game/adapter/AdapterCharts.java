/*
 * Builds one leaderboard row per Charts entry for a list view, inflating item_chart and filling
 * rank, avatar, user name, quote count and bean total from the entry at that position.
 */
package com.vellaza.activity.game.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.activity.base.IlunAdapter;
import com.vellaza.activity.util.Tookit;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.service.bean.game.Charts;

import java.util.List;

public class AdapterCharts extends IlunAdapter<Charts>{

	private Context context;
	private List<Charts> datas;
	
	public AdapterCharts(Context context, List<Charts> datas) {
		super(context, datas);
		this.context = context;
		this.datas = datas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Charts chart = datas.get(position);
		View view = inflater.inflate(R.layout.item_chart, parent, false);
		// Background alpha runs 0 to 255, so 190 leaves the row about three-quarters opaque.
		view.getBackground().setAlpha(190);
		TextView index = (TextView) view.findViewById(R.id.index);
		ImageView iv = (ImageView) view.findViewById(R.id.nikeimage);
		TextView nikename = (TextView) view.findViewById(R.id.nickname);
		TextView textView3 = (TextView) view.findViewById(R.id.textView3);
		TextView learbeans = (TextView) view.findViewById(R.id.learbeans);
		// Rank is one-based: position 0 shows "1".
		index.setText((position+1)+"");
		String commentsImageUrl= chart.getCommentsImageUrl();
		String server_id = context.getResources().getString(R.string.server_id);
		// The avatar is fetched only when the entry has an image path; the path is appended
		// directly to the server_id string, so any separator between them must come from one of
		// the two values.
		if(!VellaZaUtils.isNull(commentsImageUrl)){
			Tookit.display(context, server_id+commentsImageUrl, iv);
		}
		
		nikename.setText(VellaZaUtils.getValue(chart.getUserName()));
		textView3.setText(chart.getQuoteNumber());
		learbeans.setText("学豆总数："+chart.getBeans());
		return view;
	}
	
}
