/*
 * Wraps one DialogBuilder made for a context and passes each setter straight through to it, so
 * callers set title, message, buttons, menu items and cancel behavior first and then call
 * getDialog, which builds a dialog from whatever has been set so far.
 */
package me.tellano.main;

import app.feed.shimmer.DialogBuilder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class IGDialogMaker {
	private DialogBuilder builder;

	public IGDialogMaker(Context ctx){
		this.builder = new DialogBuilder(ctx);
	}

	public void setTitle(String title){
		this.builder.setTitle(title);
	}
	public void setMessage(CharSequence message){
		this.builder.setMessage(message);
	}
	public void setPositiveButton(String button,final DialogInterface.OnClickListener listener){
		this.builder.setPositiveButton(button,listener);
	}
	public void setNegativeButton(String button,final DialogInterface.OnClickListener listener){
		this.builder.setNegativeButton(button,listener);
	}
	public void setBlueButton(String button,final DialogInterface.OnClickListener listener){
		this.builder.setBlueButton(button,listener);
	}
	public void setCanceledOnTouchOutside(boolean value){
		this.builder.setCanceledOnTouchOutside(value);
	}
	public void setCancelable(boolean value){
		this.builder.setCancelable(value);
	}
	public void addDialogMenuItems(CharSequence[] items,final DialogInterface.OnClickListener listener){
		this.builder.addDialogMenuItems(items,listener);
	}
	/**
	 * Each call asks the builder to create a dialog and does not show it; callers show it
	 * themselves right after configuring it.
	 */
	public Dialog getDialog(){
		return this.builder.create();
	}
}
