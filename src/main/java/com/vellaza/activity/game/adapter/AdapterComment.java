/*
 * Turns each Comment into a row showing the commenter's avatar, the name followed by a "说："
 * suffix, the comment text and its creation date in parentheses.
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
import com.vellaza.db.service.bean.game.Comment;

import java.util.List;

public class AdapterComment extends IlunAdapter<Comment> {

	private Context context;
	private List<Comment> datas;

	public AdapterComment(Context context, List<Comment> datas) {
		super(context, datas);
		this.context = context;
		this.datas = datas;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Comment comment = datas.get(position);
		View view = inflater.inflate(R.layout.item_comment, parent, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.nikeimage);
		TextView name = (TextView) view.findViewById(R.id.nikename);
		TextView commtext = (TextView) view.findViewById(R.id.commenttext);
		TextView time = (TextView) view.findViewById(R.id.time);
		String imageUrl = comment.getImageUrl();
		String server_id = context.getResources().getString(R.string.server_id);
		// Without an image path the avatar view keeps whatever the freshly inflated item_comment
		// layout defines.
		if(!VellaZaUtils.isNull(imageUrl)){
			Tookit.display(context, server_id+imageUrl, imageView);
		}
		
		String userName = comment.getUserName();
		// A name that VellaZaUtils.isNull rejects is replaced by the bare suffix; otherwise the
		// suffix is appended, so "abc" becomes "abc说：".
		if(VellaZaUtils.isNull(userName)){
			userName = "说：";
		}else{
			userName +="说：";
		}
		name.setText(userName);
		commtext.setText(comment.getContent());
		// The date is shown as returned, wrapped in parentheses; a null date prints "(null)"
		// through string concatenation.
		time.setText("("+comment.getCreateDate()+")");

		return view;
	}

}
