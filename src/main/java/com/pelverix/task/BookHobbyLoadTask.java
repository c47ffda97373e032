/*
 * Supplies four fixed hobby choices without any network call. createHobbies builds them from
 * parallel arrays of IDs, names, colors, drawables and descriptions, and runTask returns that list
 * through loadHobbies.
 */
package com.pelverix.task;

import android.content.Context;
import android.graphics.Color;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.BookHobby;

import java.util.ArrayList;
import java.util.List;

public class BookHobbyLoadTask extends BaseRoboAsyncTask {

	@Inject
	BookService bookService;

	public BookHobbyLoadTask(Context context) {
		super(context);
	}

	@Override
	public Object runTask() throws Exception {
		return loadHobbies();
	}

	public List<BookHobby> loadHobbies() throws Exception {
		return createHobbies();
	}

	public static final List<BookHobby> createHobbies() {
		List<BookHobby> bookHobbys = new ArrayList<BookHobby>();
		// The five arrays are read by the same index, so each needs at least IDs.length entries,
		// in matching order. Each entry's array position becomes its order number.
		int[] IDs = new int[] { 1, 2, 3, 22 };
		String[] names = new String[] { "男生偏好", "女生偏好", "随便看看", "出版偏好" };
		int[] bgColors = new int[] { Color.parseColor("#00a0e9"),
				Color.parseColor("#eb6877"), Color.parseColor("#ff9344"),
				Color.parseColor("#8c97cb") };
		int[] imgResIds = new int[] { R.drawable.hobby_man,
				R.drawable.hobby_woman, R.drawable.hobby_none,R.drawable.hobby_publish };

		String[] descs = new String[] { "醉心于都市、武侠、玄幻新世界",
				"宫斗宅斗修仙，言情才是王道",
				"思想的盛宴，一生的伙伴", "思想的盛宴，一生的伙伴" };
		for (int i = 0; i < IDs.length; i++) {
			BookHobby bookHobby = new BookHobby();
			bookHobby.setID(IDs[i]);
			bookHobby.setName(names[i]);
			bookHobby.setOrderNum(i);
			bookHobby.setImgResourceId(imgResIds[i]);
			bookHobby.setBgColor(bgColors[i]);
			bookHobby.setDesc(descs[i]);
			bookHobbys.add(bookHobby);
		}
		return bookHobbys;

	}

	/**
	 * Returns false to the base class's error-dialog hook for this task.
	 */
	@Override
	protected boolean shouldShowErrorDialog() {
		return false;
	}

}
