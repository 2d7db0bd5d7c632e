/*
 * Reuses the book-list export screen; isReaded returning true picks read books.
 */
package com.zensavia.readingclub.activity.readedbook;

import com.zensavia.readingclub.activity.bookcase.ExportBooksListActivity;

/**
 * 导出读过的书：书目发送到填写的邮箱
 */
public class ExportReadedBookActivity extends ExportBooksListActivity {

	@Override
	protected boolean isReaded() {
		return true;
	}
}
