/*
 * Plain mutable holder for one notification's id, title, message, info text, local flag and time,
 * all set by the second constructor.
 */
package com.my.ifly.appservicesinterfaces;

public class NotificationInfo
{
	public int Id;
	public String Title = null;
	public String Msg = null;
	public String Info = null;
	public boolean IsLocal;
	public int Time;

	public NotificationInfo(){}

	public NotificationInfo(int id, String title, String msg, String info, boolean isLocal, int time)
	{
		this.Id = id;
		Title = title;
		Msg = msg;
		Info = info;
		IsLocal = isLocal;
		Time = time;
	}
}
