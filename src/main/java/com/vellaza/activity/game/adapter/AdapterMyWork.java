/*
 * Lists the user's works, each row with a thumbnail, a name and delete, edit and publish actions.
 * Every action first asks for confirmation in an AlertDialog, and confirming calls
 * executionDeleteWork, executionEditWork or executionPublicWork with that row's Work. Delete and
 * publish call a server API and, on a "200" code, refresh the hosting GameWorksActivity; edit
 * opens WEBViewActivity on an editor URL. The context passed in must therefore be that activity.
 */
package com.vellaza.activity.game.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.base.IlunAdapter;
import com.vellaza.activity.base.IlunToast;
import com.vellaza.activity.game.GameWorksActivity;
import com.vellaza.activity.game.WEBViewActivity;
import com.vellaza.activity.util.Tookit;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.service.bean.game.Work;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMyWork extends IlunAdapter<Work> {

	private Context context;
	private List<Work> datas;
	
	public AdapterMyWork(Context context, List<Work> datas) {
		super(context, datas);
		this.context = context;
		this.datas = datas;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declared final so the dialog listeners below can capture the row's Work.
		final Work work = datas.get(position);
		View view = inflater.inflate(R.layout.item_mywork, parent, false);
		// Alpha 190 of 255 leaves the row background about three-quarters opaque.
		view.getBackground().setAlpha(190); 
		ImageView image = (ImageView) view.findViewById(R.id.workimage);
		TextView tv = (TextView) view.findViewById(R.id.workname);
		LinearLayout delete = (LinearLayout) view.findViewById(R.id.deletework);
		LinearLayout edit = (LinearLayout) view.findViewById(R.id.editwork);
		LinearLayout publicbtn = (LinearLayout) view.findViewById(R.id.publicwork);
		String thumbnail= work.getThumbnail();
		String server_id = context.getResources().getString(R.string.server_id);
		if(!VellaZaUtils.isNull(thumbnail)){
			Tookit.display(context, server_id+thumbnail, image);
		}
		
		tv.setText(work.getWorksName());
		
		// A status of "1" hides all three actions; INVISIBLE keeps their space so rows still line
		// up. equals is called on getStatus(), so the status must not be null.
		if(work.getStatus().equals("1")){
			delete.setVisibility(View.INVISIBLE);
			edit.setVisibility(View.INVISIBLE);
			publicbtn.setVisibility(View.INVISIBLE);
		}
		
		// In each of the three dialogs, cancelling only dismisses it; nothing is sent or opened.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确认删除此作品吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								executionDeleteWork(work);
							}
						});
				builder.setNeutralButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		
		
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确认编辑此作品吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								executionEditWork(work);
							}
						});
				builder.setNeutralButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		
		
		publicbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确认发布此作品吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								executionPublicWork(work);
							}
						});
				builder.setNeutralButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		

		return view;
	}
	
	
	/**
	 * 编辑
	 */
	public void executionEditWork(Work work) {
		// Context must be an Activity, because the fade transition is applied through a cast after
		// startActivity.
		Intent intent = new Intent(context, WEBViewActivity.class);
		String server_id = context.getResources().getString(R.string.server_id);
		// The URL is server_id + "/edit_turtle/" + game ID + "/0/" + works ID + "?time=" + current
		// epoch milliseconds; for game 5 and work 9 it ends "/edit_turtle/5/0/9?time=" plus the
		// millis, so each launch gets a distinct URL.
		intent.putExtra("val",  server_id+"/edit_turtle/"+work.getGameID()+"/0/"+work.getWorksID()+"?time="+new Date().getTime());
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * 删除
	 * @param work
	 */
	public void executionDeleteWork(Work work) {
		// The delete endpoint is the configured API string with "/" and the works ID appended,
		// e.g. ending "/12" for works ID 12.
		String url = context.getResources().getString(R.string.delete_user_game_works_api)+"/"+work.getWorksID();
		 HttpConnectionUtils connection = new HttpConnectionUtils(context, new HttpSucListener<JSONObject>(context) {
	            @Override
	            public void onResponse(JSONObject response) {
	                super.onResponse(response);
	                try {
	                    // The code field must be a JSON string: a numeric code fails the String
	                    // cast with ClassCastException, which the JSONException catch does not
	                    // cover. Any code other than "200" is ignored without feedback.
	                    String code = (String) response.get("code");
	                    if ("200".equals(code)) {
	                        // The list is reloaded only after the server confirms, so the row
	                        // stays visible until then.
	                        new IlunToast(context).show("删除成功");
	                        ((GameWorksActivity) context).loadMyWork();
	                    }  
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }
	        }, null);
		
		// The request is sent only if isConnect reports a connection; otherwise a short toast
		// shows the connection_close message and nothing is retried.
		if(connection.isConnect()){
			connection.delete(url);
		}else{
			Toast.makeText(context, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 发布
	 */
	public void executionPublicWork(Work work) {
		// Publishing sends a GET to the status-update API with the works ID appended, while delete
		// uses connection.delete.
		String url = context.getResources().getString(R.string.update_user_game_works_status_api)+"/"+work.getWorksID();
		 HttpConnectionUtils connection = new HttpConnectionUtils(context, new HttpSucListener<JSONObject>(context) {
	            @Override
	            public void onResponse(JSONObject response) {
	                super.onResponse(response);
	                try {
	                    String code = (String) response.get("code");
	                    if ("200".equals(code)) {
	                        // After a "200" code both the works list and the owner info on the
	                        // GameWorksActivity host are reloaded.
	                        new IlunToast(context).show("发布成功");
	                        ((GameWorksActivity) context).loadMyWork();
	                        ((GameWorksActivity) context).loadOwnerInfo();
	                    }  
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }
	        }, null);
		if(connection.isConnect()){
			connection.get(url);
		}else{
			Toast.makeText(context, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}

}
