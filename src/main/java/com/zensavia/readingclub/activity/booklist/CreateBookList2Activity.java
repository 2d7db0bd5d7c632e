/*
 * Subclasses CreateBookListActivity without adding or overriding any members.
 */
package com.zensavia.readingclub.activity.booklist;

public class CreateBookList2Activity extends CreateBookListActivity {
}
