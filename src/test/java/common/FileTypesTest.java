/*
 * Checks FileTypes' mapping from a file name's extension to a type id, and from an id back to its
 * extension and image flag, including the answers for unknown names and ids.
 */
package common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTypesTest {

	@Test
	public void findsTypeOfName() {
		FileTypes.TypeInfo t = FileTypes.findType("/sdcard/pic.png");
		assertEquals(FileTypes.FILE_TYPE_PNG, t.typeId);
		assertTrue(FileTypes.isImageType(t.typeId));
		assertEquals("png", FileTypes.getExtension(t.typeId));
	}

	@Test
	public void lastDotCaseAndReplacementRules() {
		// Only the text after the last dot counts, so "a.tar.gz" is gz. Matching is case-exact, so
		// "JPG" is found but "PNG" is not. A name without a dot, or ending in one, yields null.
		assertEquals(FileTypes.FILE_TYPE_GZ, FileTypes.findType("a.tar.gz").typeId);
		assertEquals(FileTypes.FILE_TYPE_JPG, FileTypes.findType("b.JPG").typeId);
		assertNull(FileTypes.findType("photo.PNG"));
		assertNull(FileTypes.findType("noext"));
		assertNull(FileTypes.findType("name."));
		assertEquals(FileTypes.FILE_TYPE_AAC, FileTypes.findType("x.aac").typeId);
		// 后注册的覆盖先注册的
		assertEquals("oga", FileTypes.getExtension(FileTypes.FILE_TYPE_OGG));
		assertEquals("JPG", FileTypes.getExtension(FileTypes.FILE_TYPE_JPG));
		// Id 0 gives an empty extension while 15 gives null, and JPEG is not an image type though
		// PNG is.
		assertEquals("", FileTypes.getExtension(0));
		assertNull(FileTypes.getExtension(15));
		assertFalse(FileTypes.isImageType(FileTypes.FILE_TYPE_JPEG));
		assertFalse(FileTypes.isImageType(0));
	}
}
