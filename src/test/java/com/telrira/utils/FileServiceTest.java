package com.telrira.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
	private final FileService fileService = new FileService(RuntimeEnvironment.getApplication());

	@Test
	public void savesTextAndBytesThenReadsThemBack() throws Exception {
		fileService.save("note.txt", "hello");
		assertEquals("hello", fileService.read("note.txt"));

		fileService.save("temp.apk", new byte[] { 'P', 'K', 3, 4 });
		assertEquals("PK\u0003\u0004", fileService.read("temp.apk"));
	}
}
