/*
 * Keeps chat data in a local SQLite database, chiefly a message table with one row per message
 * keyed by the user and friend ids. writeMessage inserts a message with its time as
 * epoch-millisecond text. readHisMes pages through a conversation newest-first and returns each
 * page oldest-first. getHisMessageCount, deleteHisMessage, updateVoiceMessageType and
 * deleteByMessageContentAndTime count, prune or change rows. Each of these methods opens its own
 * database handle and closes it before returning. Each write runs in a transaction that is marked
 * successful only when no exception occurs.
 */
package com.dralato.talkcat.utils.dralato;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dralato.android.log.L;
import com.dralato.talkcat.service.dralato.MessageText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DralaToDatabaseHelp extends SQLiteOpenHelper{
		
		// time ranges accepted by deleteHisMessage
		public static final int TODAY = 0;
		public static final int THREEDAYS = 1;
		public static final int AMONTH = 2;
		public static final int THREEMONTHS = 3;
		public static final int ALL = 4;

		private static final String DATABASE_NAME = "dralato_im.db";
		/**
		 * Raising this value makes onUpgrade run, which drops and recreates every table.
		 */
		private static final int DATABASE_VERSION = 1;
		private static final String TAG="DralaToDatabaseHelp";
		
		public DralaToDatabaseHelp(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// message_time is declared as text; writeMessage fills it with epoch milliseconds
			// written as decimal digits.
			String createMessage="create table message" +
					             "(_id integer primary key autoincrement," +
					             "user_id nvarchar(20)," +
					             "friend_id nvarchar(20)," +
					             "message_body nvarchar(20)," +
					             "message_time nvarchar(20)," +
					             "message_action_type integer," +
					             "message_type integer)";
			
			String createfriends="create table friends" +
		    		             "(_id integer primary key autoincrement," +
		    		             "user_id nvarchar(20)," +
		    		             "friend_id nvarchar(20)," +
		    		             "friends_nickname nvarchar(10)," +
		    		             "friends_last_login_time nvarchar(20)," +
		    		             "friends_zuming nvarchar(10))";
			
			String createuser_info="create table user_info" +
	    		                   "(_id integer primary key autoincrement," +
	    		                   "user_id nvarchar(20)," +
	    		                   "friend_id nvarchar(20)," +
	    		                   "user_info_head blob," +
	    		                   "user_info_nickname nvarchar(10)," +
	    		                   "user_info_name nvarchar(10)," +
	    		                   "user_info_phone_no nvarchar(20)," +
	    		                   "user_info_mail nvarchar(20)," +
	    		                   "user_info_province nvarchar(10)," +
	    		                   "user_info_city nvarchar(10))";
			
			String createlogin="create table login" +
   		                       "(_id integer primary key autoincrement," +
   		                       "login_userid nvarchar(20)," +
   		                       "login_password nvarchar(20)," +
   		                       "login_time nvarchar(20))";
	
			// The four CREATE statements share one transaction, so if any of them fails the
			// exception is logged and none of the tables is kept.
			db.beginTransaction();
			 
			try {
			    	   db.execSQL(createMessage);
			      	   db.execSQL(createfriends);
			      	   db.execSQL(createuser_info);
			      	   db.execSQL(createlogin);
			      	  
			     
				       db.setTransactionSuccessful();

			 } catch (Exception e) {
				     Log.i("创建表是出错", ""+e.toString());
			 } finally {
				     db.endTransaction();				   
			 }	 
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
			db.beginTransaction();
			
			try{
				   // Drops all four tables, so every stored message, friend, profile and login row
				   // is lost on a version change.
				   db.execSQL("DROP TABLE IF EXISTS "+"message");
				   db.execSQL("DROP TABLE IF EXISTS "+"friends");
	               db.execSQL("DROP TABLE IF EXISTS "+"user_info");
	               db.execSQL("DROP TABLE IF EXISTS "+"login");
	               db.setTransactionSuccessful();
			}catch(Exception e){
				    Log.i(TAG,"删除表出错"+e.toString());
			}finally{
				db.endTransaction();		
			}	
				// Runs after the drop transaction has ended, even if a drop failed, to rebuild the
				// empty schema.
				onCreate(db);				
		}


		public long writeMessage(MessageText tempMess,String userJid,
				String friendJid){

			L.i("writeMes   start***********************************");
			// Returned unchanged if an exception occurs before the insert; insert itself returns
			// -1 when the row cannot be added, otherwise the new _id.
			long id = -9;
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			   try{
				String messageBody = tempMess.getMessage();
				int actionType = tempMess.getFrom();
				// Stored as epoch-millisecond text, so a time of 1000 ms becomes "1000";
				// deleteByMessageContentAndTime matches against this same form.
				String stime = tempMess.getTimestamp().getTime() +"";
				String messageType = tempMess.getMessageType()+"";
				ContentValues cv = new ContentValues();
				
				cv.put("user_id",userJid);
				cv.put("friend_id", friendJid);
				cv.put("message_body", messageBody);
				cv.put("message_time", stime);
				cv.put("message_action_type", actionType);
				cv.put("message_type", messageType);

				id = db.insert("message", null, cv);
				db.setTransactionSuccessful();
				
				  }catch(Exception e){
					L.d("writeMes errer",e);
				  }finally{
					db.endTransaction();
					// Closes the handle on every path; the next call gets a new one from
					// getWritableDatabase.
					db.close();
				  }
				
				  L.i("writeMes   end***********************************");
			      return id;		
		}
		
		
		public void deleteHisMessage(String user_id, String friend_id,
				int timeType){
		   SQLiteDatabase db = getWritableDatabase();
		   String whereclause = 
				   "delete from "+"message"+" where user_id=? and friend_id=?";
		   Date dd = new Date();
		   long nowTimeLong = dd.getTime();
		   boolean flag=true;
				  
		    db.beginTransaction();		
			    try{		  
				switch(timeType){				
					case TODAY: 
							// Sets the cutoff to today's date at hour, minute and second zero, so
							// only messages from before today match.
							dd.setHours(0);
			                dd.setMinutes(0);
			                dd.setSeconds(0);				
				            whereclause+=" and message_time<"+dd.getTime();
							break;
							
					case THREEDAYS: 			
				            // Cutoff is now minus three days, 259,200,000 ms, which still fits in an int.
				            nowTimeLong-=24*60*60*1000*3;
				            whereclause+=" and message_time<"+nowTimeLong;
							break;
							
					case AMONTH: 			
				            // The long literal is needed here: 30 days is 2,592,000,000 ms, which
				            // is larger than the int maximum of 2,147,483,647.
				            nowTimeLong-=24L*60*60*1000*30;
				            whereclause+=" and message_time<"+nowTimeLong;
							break;
							
					case THREEMONTHS:
				    		// Ninety days back, which is 7,776,000,000 ms.
				    		nowTimeLong-=24L*60*60*1000*30*3;
				            whereclause+=" and message_time<"+nowTimeLong;
							break;
							
					// Adds no time bound, so every message between the two ids is removed.
					case ALL: 	
							break;
					default: 		
						    // An unknown timeType deletes nothing and leaves the transaction
						    // unmarked.
						    flag=false;
				}	
				if(flag){
					   // Only the two ids are bound; the cutoff is already part of the SQL text.
					   db.execSQL(whereclause, new Object[]{user_id, friend_id});
				       db.setTransactionSuccessful();  
				}
			
				
			  }catch(Exception e){
				Log.i(TAG,"删除数据出现错误："+e.toString());
			  }finally{
				db.endTransaction();
				db.close();
					
			  } 
		       
		
	      }
		
		
	      public int getHisMessageCount(String userJid,String friendJid){
			L.d("readHisMes   start***********************************");
			SQLiteDatabase db = this.getReadableDatabase();	
			int count = 0;
			Cursor cur = null;
			
			try{
			// Counts by fetching every matching row and taking the cursor's row count; any error
			// leaves the result at 0.
			cur = db.query("message", null, " user_id=? and friend_id=?",
					new String[]{userJid,friendJid},null, null, null);
			
			 count = cur.getCount();
				 
			}catch(Exception e){
				Log.i(TAG,"查询数据出现错误："+e.toString());
			}finally{
				if(cur!=null)
				    cur.close();
				db.close();
			}

			Log.i(TAG,"readHisMes   end***********************************");

		       return count;
		}
	      
	    public List<MessageText> readHisMes(String userJid, String friendJid,
				int pageCount, int pageSize) {

			List<MessageText> listMessage = new ArrayList<MessageText>();
			L.d("readHisMes   start***********************************");
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query("message", null, " user_id=? and friend_id=?",
						new String[] { userJid, friendJid }, null, null,
						"message_time desc  limit " + pageCount + ","
								+ pageSize);
				Log.i(TAG, "开始读取数据*******************************************");
				// Walks the cursor backwards so the returned page runs oldest to newest: rows
				// fetched with times 10, 9 and 8 come out as 8, 9 and 10.
				cur.moveToLast();
				while (!cur.isBeforeFirst()) {
					MessageText tempMessage = new MessageText();
					tempMessage.setFrom(cur.getInt(cur
							.getColumnIndex("message_action_type")));
					tempMessage.setMessage(cur.getString(cur
							.getColumnIndex("message_body")));

					Date times = new Date(cur.getLong(cur
							.getColumnIndex("message_time")));

					tempMessage.setMessageType(cur.getInt(cur
							.getColumnIndex("message_type")));
					tempMessage.setmId(cur.getInt(cur.getColumnIndex("_id")));
					tempMessage.setTimestamp(times);
					// An action type of 1 takes userJid as the name; any other value takes
					// friendJid.
					if (tempMessage.getFrom() == 1) {
						tempMessage.setName(userJid);
					} else {
						tempMessage.setName(friendJid);
					}

					Log.i(TAG, "输出读取后的数据  start*********************************************");
					Log.i("message_action_type " , tempMessage.getFrom() + "");
					Log.i("message_body" , tempMessage.getMessage() + "");
					Log.i("MessageType", tempMessage.getMessageType() + "");
					Log.i(TAG, "输出读取后的数据  end*********************************************");
					listMessage.add(tempMessage);
					cur.moveToPrevious();
				}
				Log.i(TAG, "读取数据结束*******************************************");

			} catch (Exception e) {
				// On any error the rows gathered so far are still returned, which can be an empty
				// list.
				Log.i(TAG, "查询数据出现错误：" + e.toString());
			} finally {
				if (cur != null)
					cur.close();
				db.close();
			}
				Log.i(TAG, "readHisMes   end***********************************");
			    return listMessage;
         }

	    public void updateVoiceMessageType(long mid) {
			SQLiteDatabase db = getWritableDatabase();

			db.beginTransaction();
			try {
				// Sets message_type to 2 for the one row whose _id equals mid; an id that matches
				// no row changes nothing.
				db.execSQL("update " + "message" + " set message_type=2" + " where _id=" + mid);

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.i(TAG, "更新数据出现错误：" + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}

	    public void deleteByMessageContentAndTime(String messageContent, long time,
	    		String uJid, String fJid) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				// time is bound as its decimal text, the form writeMessage stores, so only rows
				// with that exact body and millisecond time for the pair are deleted.
				db.execSQL("delete from " + "message" + " where user_id=? and friend_id=?" + " and message_body=?" + " and message_time=?",
						new Object[] { uJid, fJid, messageContent, String.valueOf(time) });

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.i(TAG, "更新数据出现错误：" + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}

}
