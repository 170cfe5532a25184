/*
 * Shows the VIP plans the server offers and starts a purchase either through a browser page or
 * through WeChat Pay. onCreate wires the views, registers the WeChat API, shows a progress dialog
 * and calls getPayType. A worker thread fills data and sends message 257, and mHandler then runs
 * setList on the UI thread to build the spinner. Spinner selections update selectedItem and
 * showItem. onPay either opens a payment URL or requests a WeChat order on a thread that stores
 * the reply in result and sends 258, which mHandler parses into a PayReq. Util.isLogin is false
 * while the activity exists and is set back to true in onDestroy.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends AppCompatActivity {

	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	Spinner spinner;
	TextView tv_price,tv_name,tv_price_title,tv_email;
	RadioButton rb_ali,rb_wx;
	Button btn_ok;
	ProgressDialog pd;
	 IWXAPI msgApi ;
	 ResultData data;
	 List<VipType> list;
	String[] btnTitleArr;
	public static Activity instance;
	String result,email="",defType;
	/**
	 * -1 means no plan has been chosen yet; setList falls back to 0 if no entry matches.
	 */
	int selectedItem=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		instance=this;
		// Paired with onDestroy, which sets this back to true.
		Util.isLogin=false;
		defType = getIntent().getStringExtra("default");
		email = Util.getUserEmail(this);
		tv_price = findViewById(R.id.vip_tv_price);
		tv_name = findViewById(R.id.vip_tv_name);
		tv_price_title = findViewById(R.id.vip_tv_price_title);
		tv_email = findViewById(R.id.vip_tv_email);
		rb_ali=findViewById(R.id.pay_rb_ali);
		rb_wx=findViewById(R.id.pay_rb_wx);
		btn_ok=findViewById(R.id.button);
		((RadioGroup)findViewById(R.id.vip_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==R.id.pay_rb_ali){
					btn_ok.setBackground(getDrawable(R.drawable.btn_alipay));
				}else {
					btn_ok.setBackground(getDrawable(R.drawable.btn_wx));
				}
			}
		});
		tv_email.setText(email);
		spinner = findViewById(R.id.vip_spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes btnTitleArr, which is built in the same order as list, so
				// it also indexes list.
				selectedItem=position;
				showItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		TextView tv_expire = findViewById(R.id.vip_tv_expire);
		if (Util.isVip){
			tv_expire.setVisibility(View.VISIBLE);
		}else {
			tv_expire.setVisibility(View.GONE);
		}

		// 通过WXAPIFactory工厂获取IWXAPI的实例
	    msgApi = WXAPIFactory.createWXAPI(this, null);
	    msgApi.registerApp(WX_APP_ID);
		// This dialog stays up until mHandler receives 257.
		pd= ProgressDialog.show(this, "", "正在加载，请稍候…", true);
	    getPayType();
	}
	
	public void getPayType(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; the reply is parsed into data, and the empty message
				// hands control to mHandler.
				String r=Util.http_get(Util.URL_PAY_TYPE+Util.getVersion(VipActivity.this));

				data=new ResultData(r);
				mHandler.sendEmptyMessage(257);
			}
		}).start();
	}
	
	 public void setList(){


		// Any code other than 1, a JSON error or an empty list all fall through to the error toast
		// at the end.
		if (data.code==1){
			String json = data.getDataString();
			list=new ArrayList<>();
			try {
				JSONArray array = new JSONArray(json);
				JSONObject item;

				// The VipType constructor always sets enable, so every entry is kept and array
				// index i matches its position in list.
				for (int i=0;i<array.length();i++){
					item = array.getJSONObject(i);
					String typeData = item.getString("type");
					VipType obj=new VipType(typeData,item.getDouble("price"),item.getString("name"),item.getString("btn_title"),item.getInt("btn_default"));
					if (obj.enable){
						// With no "default" extra, the last entry whose btn_default is 1 wins;
						// otherwise the last entry whose type equals defType does.
						if (defType==null||defType.equals("")){
							if (obj.defSelect){
								selectedItem=i;
							}
						}else{
							if (defType.equals(typeData)){
								selectedItem=i;
							}
						}
						list.add(obj);
					}
				}

				if (list.size()>0){
					if (selectedItem<0){
						selectedItem=0;
					}
					btnTitleArr=new String[list.size()];
					for (int i=0;i<list.size();i++){
						btnTitleArr[i]=list.get(i).btnTitle;
					}

					ArrayAdapter arrayAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,btnTitleArr);
					arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spinner.setAdapter(arrayAdapter);
					// showItem is also called directly, so the price is shown even if the
					// selection callback has not fired yet.
					spinner.setSelection(selectedItem,true);
					showItem();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		Toast.makeText(VipActivity.this,"获取VIP信息出错",Toast.LENGTH_LONG).show();
	}

	/**
	 * For example, a price of 12.5 shows as "￥12.50" in both price fields.
	 */
	public void showItem(){
		VipType obj=list.get(selectedItem);
		tv_price.setText(String.format(Locale.CHINA,"￥%.2f",obj.price));
		tv_name.setText(obj.name);
		tv_price_title.setText(tv_price.getText().toString());
	}

	public void onPay(View v){
		if(rb_ali.isChecked()){
			new AlertDialog.Builder(this)
			.setTitle("VIP")
				.setCancelable(false)
				.setMessage("即将通过浏览器访问开通页面，如果没有响应，请手动访问官方网站开通，网址:"+Util.URL_PAY)
			.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					String url=Util.URL_PAY_POST;
					try {
						setResult(Util.REQUEST_CODE_PAY_SUCCESS);
						VipType obj=list.get(selectedItem);
						String name= URLEncoder.encode(email,"GB2312");
						url+="?name="+name;
						url+="&type="+obj.type;
						url+="&memo="+name;
						url+="&ver="+ Util.getVersion(VipActivity.this);
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}).show();
		}else{
			if (!msgApi.isWXAppInstalled()) {
                Toast.makeText(this, "您未安装微信,请安装后再试或使用支付宝付款.", Toast.LENGTH_SHORT).show();
            } else{
                // 微信支付所需的最低SDK版本
                boolean isPaySupported = msgApi.getWXAppSupportAPI() >= 570425345;
                if(!isPaySupported){
                    Toast.makeText(this, "您的微信版本不支持支付功能，请更新版本或使用支付宝付款.", Toast.LENGTH_SHORT).show();
                }else{
					// The button stays disabled on success and is enabled again only in the
					// failed-order branch of mHandler.
					btn_ok.setEnabled(false);
					pd= ProgressDialog.show(this, "", "正在提交订单,请稍候……", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							VipType obj=list.get(selectedItem);
							// The reply is stored in result, and message 258 passes it to mHandler
							// on the UI thread.
							String url = "http://pay.example/pay_wx/wx_pay.php?user=" + email + "&type=" + obj.type+"&ver="+Util.getVersion(VipActivity.this);
							result = Util.http_get(url);
							mHandler.sendEmptyMessage(258);
						}
					}).start();
                }
            }
		}
	}

	
	@Override
	protected void onDestroy(){
		if(pd!=null&&pd.isShowing()){
			pd.dismiss();
		}
		Util.isLogin=true;
		super.onDestroy();
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==257){
				if (pd.isShowing()) {
					pd.dismiss();
				}
				setList();
			}else if ((msg.what==258)){
				if (pd.isShowing()) {
					pd.dismiss();
				}
				// The -1 limit keeps trailing empty fields, so the count reflects every '&'. A
				// usable reply needs at least 8 fields: 1 nonce, 2 package, 3 partner, 4 prepay
				// id, 5 timestamp, 6 sign and 7 a pay code kept in Util; field 0 is not read.
				String[] str=result.split("&",-1);
			    if(str.length>7){
			    	// This new dialog is dismissed in onDestroy if it is still showing.
			    	pd= ProgressDialog.show(VipActivity.this, "", "正在跳转到微信支付…", true);
			    	PayReq request = new PayReq();
			    	request.appId = WX_APP_ID;
					request.partnerId = str[3];
					request.prepayId= str[4];
					request.nonceStr= str[1];
					request.timeStamp= str[5];
					request.packageValue = str[2];
					request.sign= str[6];
					Util.pay_code=str[7];
					if (msgApi.sendReq(request)){
						setResult(Util.REQUEST_CODE_PAY_SUCCESS);
					}else{
						Toast.makeText(VipActivity.this, "调用微信支付失败!", Toast.LENGTH_SHORT).show();
					}
			    }else{
					btn_ok.setEnabled(true);
			    	// A non-empty reply shorter than 5 characters is used as the error code,
			    	// otherwise "00"; "-3" and "-7" get their own messages.
			    	String error="00";
			    	if(result.length()<5&&!result.equals("")){
			    		error=result;
					}

			    	String errorMsg="微信订单创建失败，请重试或使用支付宝方式支付.";
			    	if(error.equals("-3")){
			    		errorMsg="用户名错误";
					}
					if(error.equals("-7")){
			    		errorMsg="您已开通过此模块，无需重复开通.";
					}
			    	new AlertDialog.Builder(VipActivity.this)
			      	.setTitle("错误:"+error) 
			      	.setMessage(errorMsg)
			      	.setNegativeButton(getString(R.string.ok), null)
			      	.show();
				}
			}
		}
	};
	/**
	 * defSelect is true only when btn_default is 1.
	 */
	static class VipType {
		String type;
		double price;
		String name;
		boolean defSelect,enable;
		String btnTitle;
		VipType(String type,double price,String name,String btnTitle,int defSelect){
			this.type=type;
			this.price=price;
			this.name=name;
			this.defSelect=(defSelect==1);
			this.btnTitle=btnTitle;
			enable=true;
		}
	}
}
