/*
 * Keeps a process-wide stack of open activities so that any screen can find, finish or check
 * others. Activities are added in open order, so the last entry is treated as the current page and
 * the one below it as the previous page. Callers must add and remove their own entries, because
 * most finishing methods call finish() without changing the list. launchMain, finishAll and exit
 * clear or trim the list.
 */
package com.zensavia.readingclub.utils;

import android.app.Activity;
import android.hardware.Camera;

import com.zensavia.readingclub.ConversationActivity;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.bookcase.SelectedBookCaseDirectoryActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;

import java.util.ArrayList;
import java.util.List;

public class ExitUtil {
	/**
	 * Created lazily on first getInstance call and kept for the life of the process.
	 */
	private static ExitUtil instance;
	
	/**
	 * Ordered oldest to newest; the last entry counts as the page on screen.
	 */
	private final List<Activity> mList = new ArrayList<Activity>();
	
	private ExitUtil() {}
	
	public static ExitUtil getInstance() {
		if (instance == null) {
			instance = new ExitUtil();
		}
		return instance;
	}
	
	public void remove(Activity activity){
		mList.remove(activity);
	}
	
	public void addActivity(Activity activity) {
		mList.add(activity);
	}
	
	public boolean isCurrentPage(Activity activity) {
		// Throws when the list is empty; only the class is compared, not the instance.
		Activity act = mList.get(mList.size()-1);
		if (activity.getClass().equals(act.getClass())) {
			return true;
		} else {
			return false;
		}
	}
	
	public Activity isFrontExistPage(Activity activity) {
		Activity act = null;
		// Starts at size - 2 to skip the top page, returning the nearest earlier activity of the
		// same class.
		for (int i = mList.size() - 2; i >= 0; i--) {
			act = mList.get(i);
			if (activity.getClass().equals(act.getClass())) {
				return act;
			}
		}
		return null;
	}
	
	public void finishAll() {
		try {
			for (Activity activity : mList) {
				if (null != activity) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clears in finally so the list is emptied even if a finish call throws.
			mList.clear();
		}
	}
	
	public void launchMain() {
		launchMain(0, true);
	}
	
	public void launchMain(int aPosition, boolean aRefresh) {
		try {
			for (Activity activity : mList) {
				if (null != activity) {
					if (!(activity instanceof MainActivity)) {
						activity.finish();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The list is trimmed to the main screen only when it sits at index 0; otherwise the
			// list is left as it was.
			if (mList.size()>0 && mList.get(0) instanceof MainActivity) {
				Activity act = mList.get(0);
				mList.clear();
				mList.add(act);
				((MainActivity)act).selectTab(aPosition);
				if(aRefresh){
					((MainActivity)act).refreshData();
				}
			}
		}
	}
	
	/**
	 * 目录列表上一个目录列表关闭
	 */
	public void directoryLastFinish(){
		Activity activity;
		try {
			for (Activity aActivity : mList) {
				if (null != aActivity) {
					if (aActivity instanceof SelectedBookCaseDirectoryActivity) {
						// Only directory screens whose mType is 1 are finished, and every such one
						// in the list is closed.
						if(((SelectedBookCaseDirectoryActivity) aActivity).mType == 1){
							activity = aActivity;
							activity.finish();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 关闭上一个图书点评页面
	 */
	public void finishLastBookComment(){
		if (mList == null || mList.size() == 0) {
			return;
		}
		try {
			for (int i = 0; i < mList.size(); i++) {
				// Acts only on the entry just below the top; with one entry, size - 2 is -1, so
				// nothing matches.
				if (i == mList.size()-2) {
					Activity activity;
					activity = mList.get(i);
					if (activity != null && activity instanceof SingleBookCommentActivity) {
						activity.finish();
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭最近打开的会话页面
	 */
	public void finishLastConversation(){
		if (mList == null || mList.size() == 0) {
			return;
		}
		try {
			// Scans from newest to oldest and stops after finishing the first conversation found.
			for (int i = mList.size()-1; i >= 0; i--) {
				Activity activity;
				activity = mList.get(i);
				if (activity != null && activity instanceof ConversationActivity) {
					activity.finish();
					 return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断上一个页面是否是点评页面
	 */
	public boolean judgeLastPageIsBookComment(){
		boolean isComment = false;
		if (mList == null || mList.size() == 0) {
			return isComment;
		}
		try {
			for (int i = 0; i < mList.size(); i++) {
				// Same second-from-top check as finishLastBookComment, without finishing anything.
				if (i == mList.size()-2) {
					Activity activity;
					activity = mList.get(i);
					if (activity != null && activity instanceof SingleBookCommentActivity) {
						isComment = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isComment;
	}
	
	public void exit() {
		try {
			for (Activity activity : mList) {
				if (null != activity) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Ends the process after finishing the activities.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			mList.clear();
		}
	}

	/**
	 * 检查打开摄像头是否成功
	 */
	public static boolean isCameraCanUse() {  
        boolean canUse = true;  
        Camera mCamera = null;  
        try {  
            // Camera.open returns null when no back-facing camera exists, which also yields false.
            mCamera = Camera.open();  
        } catch (Exception e) {  
            canUse = false;  
        }  
        if (canUse && mCamera != null) {  
            // Released at once so the probe does not keep the camera from other users.
            mCamera.release();  
            mCamera = null;  
            return true;
        }else{  
        	return false; 
        }  
    }
}
