/*
 * A MIDP form that runs a two-message SMS purchase. startPurchase checks the stored purchased flag
 * and a two-minute throttle, then shows the confirmation prompt and an order command.
 * commandAction moves state from 0 (prompt) to 1 (asked to confirm) to 2 (sending), where it
 * starts an SmsSendThread; the exit command steps back or returns the display to
 * GameState.instance. sendSms sends a text message, bumps the sent count and step in the static
 * purchaseRecords table and saves it. The constructor restores that table with loadRecords and
 * loads two resource tables.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.GameMidlet;
import javax.microedition.io.Connector;

/*
 * This class handles all short message service stuff. It reads out text information from resource files, 
 * sends short messages and keeps purchase records in a record store.
 */

public final class SmsPromoForm extends Form implements CommandListener {
	
	/* 
	 * Public methods are listed below. 
	 */
	
	public SmsPromoForm() {
		// Only exit is added here; the order command is added by startPurchase or when leaving
		// state 3. A failure while loading is printed and the form is still built.
		super("短信点播");
		StringItem stringItem1 = new StringItem("", "");
		orderCommand = new Command("点播", 8, 1);
		exitCommand = new Command("退出", 7, 1);
		state = 0;
		messageSent = false;
		purchaseStep = 0;
		try {
			this.setCommandListener(this);
			this.addCommand(exitCommand);
			loadTextTable("/dat/smsStr.dat");
			loadSmsTable("/dat/sms.dat");
			loadRecords();
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;		
		}
	}
	
	public static boolean saveRecords() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			RecordStore store = null;
			// Creates the store if absent. The whole table becomes one record of shorts, row by
			// row, 11 values (22 bytes) in all, which loadRecords reads back in the same order.
			store = RecordStore.openRecordStore(recordStoreName, true);
			for (int i = 0; i < purchaseRecords.length; i++) {
				for (int j = 0; j < purchaseRecords[i].length; j++) {
					dataStream.writeShort(purchaseRecords[i][j]);
				}
			}
			byte byteArray[] = byteStream.toByteArray();
			// Record IDs start at 1, so an empty store gets its first record and later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(byteArray, 0, byteArray.length);
			} else {
				store.setRecord(1, byteArray, 0, byteArray.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}
	
	public final void commandAction(Command command, Displayable displayable) {
       // Command type 7 is EXIT and 8 is ITEM in MIDP; exit from the throttle notice (state 100)
       // goes straight back to the game.
       if (state == 100 && command.getCommandType() == 7) {
       	GameMidlet.display.setCurrent(GameState.instance);
    	   return;
       }
       if (command.getCommandType() == 7) {
    	   if (state == 1) {
    		   showPrompt();
    		   state = 0;
    		   return;
    	   } 
    	   if (state == 3) {
    		   showPrompt();
    		   this.addCommand(orderCommand);
    		   state = 0;
    		   return;
    	   } 
    	   if (state == 0 || state == 4) {
    		   GameMidlet.display.setCurrent(GameState.instance);
    		   return;
    	   }
    	   // state == 2 is ignored.
       } else if (command.getCommandType() == 8) {
    	   if (state == 0){
    		   showMessage("\n\n\n\n\n确认点播？");
    		   state = 1;
    		   return;
    	   }
    	   // On the second order press both commands are removed, so the user cannot act while the
    	   // send thread runs.
    	   if (state == 1) {
    		   state = 2;
    		   this.removeCommand(orderCommand);
    		   this.removeCommand(exitCommand);
    		   showMessage("\n\n\n短信发送中...\n可能需要等待30秒或更长时间\n请勿退出游戏\n否则无法正常进行");
    		   new SmsSendThread(this).start();
    		   return;
    	   }
       } 
    }

	public void startPurchase(int point) { //启动短信购买程序
		try {
			currentIndex = 0; //得到要购买的项目序号
			// Index 0 is always used; column 0 equal to 1 means already bought, and the call
			// returns without showing anything.
			if (purchaseRecords[currentIndex][0] == 1) {
				return;
			} 
			long currentTime = System.currentTimeMillis();
			// The throttle is 120000 ms after lastSendTime. The wait text shows 20 minus the whole
			// minutes elapsed, so after 90 s it shows 19.
			if (currentTime - this.lastSendTime < 120000L) {
				this.showMessage(new StringBuffer().append("您的消费太频繁了，请过").
						append((20 - (currentTime - this.lastSendTime)/1000/60)).
						append("分钟后再试").toString());
				GameMidlet.display.setCurrent(this);
				this.addCommand(exitCommand);
				state = 100;
				return;
			}
			// Clearing the sent count makes showPrompt pick the confirmation text; purchaseStep 2
			// is what sendSms later stores in column 5.
			purchaseRecords[currentIndex][1] = 0;
			purchaseStep = 2;
			state = 0;
			showPrompt();
			this.addCommand(orderCommand);
			GameMidlet.display.setCurrent(this);
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}
	
	/*
	 * private methods. This part is to display prompts.
	 */
	
	private void showMessage(String message) {
		this.deleteAll();	
		this.append(message);
		return;
	}
	
	private void showPrompt() {
		StringBuffer sb = new StringBuffer();
		// A count of 0 (nothing sent yet) shows the confirmation text, and any other count shows
		// the payment text.
		if (purchaseRecords[currentIndex][1] == 0) {
			sb.append(new StringBuffer().append(confirmPromptText.trim()).append("\n").toString());
		} else {
			sb.append(new StringBuffer().append(paymentPromptText.trim()).append("\n").toString());
		}		
		this.showMessage(sb.toString());
		return;
	}
	
	/*
	 * private and static methods. These methods load the purchase records from the record store
	 * and the tables from resource files.
	 */
	
	private static boolean loadRecords() {
		try {
			RecordStore store = null;
			// Opened without creating, so a missing store throws and the method returns false,
			// leaving the initial table.
			store = RecordStore.openRecordStore(recordStoreName, false);
			if (store.getNumRecords() == 0) {
				return false;
			} else {
				byte byteArray[] = store.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArray);
				DataInputStream dataStream = new DataInputStream(byteStream);
				for (int i = 0; i < purchaseRecords.length; i++) {
					for (int j = 0; j < purchaseRecords[i].length; j++) {
						purchaseRecords[i][j] = dataStream.readShort();
					}
				}
				store.closeRecordStore();
				return true;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}
	
	private static void loadTextTable(String name) {
		try {
			InputStream inputStream = SmsPromoForm.class.
				getResourceAsStream(name);
			DataInputStream dataStream = new DataInputStream(inputStream);
			// Format: a short count, then that many UTF strings; on any error the table may be
			// left null or partly filled, with nothing reported.
			int totalCount = dataStream.readShort();
			textTable = new String[totalCount];
			for(int i = 0; i < (textTable.length); i++) {
				textTable[i] = dataStream.readUTF();
			}
			dataStream.close();
			inputStream.close();
			return ;
		} catch (Exception exception) {
			return ;
		}
	}
	
	private static void loadSmsTable(String name) {
		try {
			InputStream inputStream = SmsPromoForm.class.
				getResourceAsStream(name);
			DataInputStream dataStream = new DataInputStream(inputStream);
			// Format: row and column counts as shorts, then the values as shorts, row by row.
			int rowCount = dataStream.readShort();
			int columnCount = dataStream.readShort();
			smsTable = new short[rowCount][columnCount];
			for(int i = 0; i < rowCount; i++) {
				for(int j = 0; j < columnCount; j++) {
					smsTable[i][j] = dataStream.readShort();
				}
			}
			dataStream.close();
			inputStream.close();
			return ;
		} catch (Exception exception) {
			return ;
		}
	}
	
	/*
	 * package methods for sending messages and showing results
	 */
	
	static void sendSms(SmsPromoForm form, String shortCode, String message) { 
		SmsPromoForm tempForm = form;
		// The connection address is the sms scheme followed by the short code.
		String oriAddr = "sms://" + shortCode;
		try {
			MessageConnection connection = (MessageConnection) Connector.open(oriAddr);
			TextMessage textMessage = (TextMessage) connection.newMessage("text");
			textMessage.setPayloadText(message);
			connection.send(textMessage);
			connection.close();
			// The updates and the save run only after send succeeds; a failed send is printed and
			// leaves the records and messageSent unchanged.
			purchaseRecords[tempForm.currentIndex][1]++;
			purchaseRecords[tempForm.currentIndex][5] = (short)tempForm.purchaseStep;
			tempForm.messageSent = true;
			SmsPromoForm.saveRecords();	
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	static void showMessageOn(SmsPromoForm form, String message) {
		form.showMessage(message);
	}
	
	/*
	 * Purchase records, accessed as purchaseRecords[index1][index2], where index1 is the index
	 * of the item and index2 selects one of its status fields (purchased flag, number of
	 * messages sent, purchase step, etc.).
	 */
	
	static short purchaseRecords[][] = {   
			{0, 0,0,0,0,0},
			{0, 0,0,0,0}
	}; 
	
	/**
	 * 0 is prompt, 1 confirming, 2 sending and 100 the throttle notice; commandAction also handles
	 * 3 and 4.
	 */
	public byte state;			// state flag
	
	public int currentIndex;	// index of current item to purchase
	
	public int purchaseStep;	// purchase step of current item

	/* 
	 * Short numbers the messages are sent to
	 */
	
	static String orderShortCode = "1000000000000001";
	
	static String confirmShortCode = "1000000000000002";
	
	Command exitCommand;
	
	/**
	 * Milliseconds compared in startPurchase; it starts at 0, so the first call passes the
	 * throttle.
	 */
	long lastSendTime;
	
	/*
	 * private variables.
	 */
	
	// A string array storing text information
	private static String textTable[];
	
	private static short smsTable[][];
	
	// Record store name
	private static String recordStoreName = "TankFightSMS1_b";
	
	// Command button. When the user presses this button, purchase starts
	private Command orderCommand;
	
	// Flag indicating whether the message is sent.
	boolean messageSent;
	
	private static String confirmPromptText = 
		"用户收到短信后，请勿回复信息。尊敬的用户，点击下一步即同意向10000000发送短信以确认购买示例精品单机游戏，费用为3元，不含通信费。客服电话:010-00000000。";
	
	private static String paymentPromptText = 
		"用户收到短信后，请勿回复信息。尊敬的用户，再次点击下一步即同意向10000000发送短信以完成支付示例精品单机游戏，费用为3元，不含通信费。客服：4000000000.您将选择使用中国移动通信账户支付业务。";
	
}
