/*
 * Renders one feed row per Work: author avatar and nickname, release date, thumbnail, work name,
 * and support, quote and comment counts. The constructor chosen sets two flags that getView reads:
 * isshow (default true) decides whether the author details appear, and datatype (default 1)
 * selects the date branch.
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
import com.vellaza.db.service.bean.game.Work;

import java.util.List;

public class AdapterWorks extends IlunAdapter<Work> {

	private Context context;
	private List<Work> datas;
	private boolean isshow = true;
	private int datatype = 1;
	
	public AdapterWorks(Context context, List<Work> datas) {
		super(context, datas);
		this.context = context;
		this.datas = datas;
	}
	public AdapterWorks(Context context, List<Work> datas,boolean isshow) {
		super(context, datas);
		this.context = context;
		this.datas = datas;
		this.isshow = isshow;
	}
	public AdapterWorks(Context context, List<Work> datas,int datatype) {
		super(context, datas);
		this.context = context;
		this.datas = datas;
		this.datatype = datatype;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Work work = datas.get(position);
		View view = inflater.inflate(R.layout.item_wrok, parent, false);
		// Alpha 150 of 255 leaves this background about 59% opaque, lighter than the my-works
		// rows.
		view.getBackground().setAlpha(150);
		ImageView nikeimage = (ImageView) view.findViewById(R.id.nikeimage);
		TextView nikename = (TextView) view.findViewById(R.id.nikename);
		TextView date = (TextView) view.findViewById(R.id.afterdate);
		ImageView workimage = (ImageView) view.findViewById(R.id.workimage);
		TextView workname = (TextView) view.findViewById(R.id.workname);
		TextView zcnumber = (TextView) view.findViewById(R.id.zichinumber);
		TextView yynumber = (TextView) view.findViewById(R.id.yiyongnumber);
		TextView plnumber = (TextView) view.findViewById(R.id.pinglunnumber);
		
		String commentsImageUrl = work.getCommentsImageUrl();
		String thumbnail = work.getThumbnail();
		String server_id = context.getResources().getString(R.string.server_id);
		// Each image loads only when its path passes VellaZaUtils.isNull, and both are prefixed
		// with the same server_id string.
		if(!VellaZaUtils.isNull(commentsImageUrl)){
			Tookit.display(context, server_id+commentsImageUrl, nikeimage);
		}
		if(!VellaZaUtils.isNull(thumbnail)){
			Tookit.display(context, server_id+thumbnail, workimage);
		}
		
		nikename.setText(work.getNickname());
		// Both branches show the release date in parentheses, so datatype 2 and any other value
		// render alike.
		if(datatype==2){
			date.setText("("+work.getReleaseDate()+")");
		}else{
			date.setText("("+work.getReleaseDate()+")");
		}
		workname.setText(work.getWorksName());
		// Null counts display as "0", so a work without counts shows 0 instead of empty text.
		zcnumber.setText(work.getAcceptSupportNumber()==null?"0":work.getAcceptSupportNumber());
		yynumber.setText(work.getQuoteNumber()==null?"0":work.getQuoteNumber());
		plnumber.setText(work.getAcceptCommentNumber()==null?"0":work.getAcceptCommentNumber());

		// With isshow false the author's avatar, nickname and date are set to GONE, which also
		// removes the space they take in the layout.
		if(!isshow){
			nikeimage.setVisibility(View.GONE);
			nikename.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
		}
		return view;
	}
}
