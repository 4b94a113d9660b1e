package me.tellano.main;

import app.feed.shimmer.DialogBuilder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Each method forwards its arguments unchanged to one DialogBuilder created in the constructor, so
 * settings must be made before getDialog() to be part of the built Dialog.
 */
public class IGDialogMaker {
	private DialogBuilder IGDialog;

	public IGDialogMaker(Context ctx){
		this.IGDialog = new DialogBuilder(ctx);
	}

	public void setTitle(String title){
		this.IGDialog.setTitle(title);
	}
	public void setMessage(CharSequence message){
		this.IGDialog.setMessage(message);
	}
	public void setPositiveButton(String button,final DialogInterface.OnClickListener listener){
		this.IGDialog.setPositiveButton(button,listener);
	}
	public void setNegativeButton(String button,final DialogInterface.OnClickListener listener){
		this.IGDialog.setNegativeButton(button,listener);
	}
	public void setBlueButton(String button,final DialogInterface.OnClickListener listener){
		this.IGDialog.setBlueButton(button,listener);
	}
	public void setCanceledOnTouchOutside(boolean value){
		this.IGDialog.setCanceledOnTouchOutside(value);
	}
	public void setCancelable(boolean value){
		this.IGDialog.setCancelable(value);
	}
	public void addDialogMenuItems(CharSequence[] items,final DialogInterface.OnClickListener listener){
		this.IGDialog.addDialogMenuItems(items,listener);
	}
	/**
	 * Calls create() on every invocation; callers here call it once and show the result directly.
	 */
	public Dialog getDialog(){
		return this.IGDialog.create();
	}
}
