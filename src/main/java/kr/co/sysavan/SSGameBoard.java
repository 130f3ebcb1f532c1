/*
 * Opens the board web dialog and reports its closing back through a native callback. showBoardPage
 * builds a BoardConfig on the calling thread, then posts the dialog start to mHandler, which shows
 * it over mAct. When the board closes, mBoardListener queues onSSGameBoardViewClose on
 * mQueueMessage. setActivity and setQueueMessage must run first, since both fields start null.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import lib.common.sdk.board.BoardConfig;
import app.sdk.core.board.BoardDialog;
import app.sdk.core.board.BoardListener;
import app.files.SSApi;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class SSGameBoard {
	public static native void onSSGameBoardViewClose();
	
	public interface SSGameBoardQueueMessage extends CommonGLQueueMessage {};
	/**
	 * Built with the no-argument constructor during class initialization, so it posts to the
	 * looper of whichever thread first loads this class.
	 */
	public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
	public static CommonGLQueueMessage mQueueMessage = null;
	public static Activity mAct = null;
	
	public static void setActivity(Activity act) { mAct = act; }
	public static void setQueueMessage(CommonGLQueueMessage queueMessage) { mQueueMessage = queueMessage; }
	
	public static BoardListener mBoardListener = new BoardListener() {
	    @Override
	    public void onClose() {
	        
	    	mQueueMessage.run( new Runnable() {
	            public void run() {
	            	onSSGameBoardViewClose();
	            }
	        });
	    }
	};
	
    public static void showBoardPage(String spaceId, String boardId, String title, String boardImageUrl, boolean isWriteForm, 
            String userName, String userTitle, String userProfileImageUrl) {
		
		String strBoardUrl = String.format("https://board.example");
		String playerKey = SSApi.inst().getPrivateKey();

		BoardConfig config = new BoardConfig();
		config.setUrl(strBoardUrl);
		config.setPlayerKey(playerKey);
		config.setBoardTitle(title);
		config.setBoardsetUid(spaceId);
		config.setBoardUid(boardId);
		if(isWriteForm)
            config.setForWriting();
		
	    // Each optional user or image field is set only when it is non-null and non-empty;
	    // otherwise the config is left without it.
	    if(userName != null && userName.length() > 0)
	        config.setUserName(userName);
        
        if(userTitle != null && userTitle.length() > 0)
            config.setUserTitle(userTitle);
        
        if(userProfileImageUrl != null && userProfileImageUrl.length() > 0)
            config.setUserProfileImageUrl(userProfileImageUrl);
        
        if(boardImageUrl != null && boardImageUrl.length() > 0)
            config.setBoardImageUrl(boardImageUrl);

		config.put("overview", "true");
		config.put("overwriteuseragent", "false");

		config.setRegisterResultListener(mBoardListener);
		
        // Only the dialog start is deferred: the config is fully built before posting, and mAct is
        // read when the runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BoardDialog.startSSBoardDialog(mAct, config);
            }
        });
	}
}
