/*
 * Defines the localizable message texts for the temporary file storage: each method returns a
 * Russian template whose {0} slot takes its argument. The messages cover unknown or concurrently
 * used tokens, read and write failures, checksum and size mismatches, cleanup failure and
 * directory creation.
 */
package com.e1c.g5rt.server.service.tempstorage.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

import java.io.File;

@SuppressWarnings("javadoc")
@Localizable
public interface IMessageList
{
	/**
	 * Shared instance that LocalizableFactory creates from this interface; callers get message
	 * text through it.
	 */
	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	@RuString("Неизвестный токен временного файла \"{0}\".")
	String tokenNotFound(String token);

	@RuString("Временный файл, ассоциированный с токеном \"{0}\" используется параллельно.")
	String tokenConflict(String token);
	
	@RuString("Не удалось записать временный файл, ассоциированный с токеном \"{0}\".")
	String failedToWrite(String token);
	
	@RuString("Сбой плановой операции по очистке хранилища временных файлов.")
	String cleanupFailure();
	
	@RuString("Не удалось прочитать временный файл, ассоциированный с токеном \"{0}\".")
	String failedToReadFile(String token);
	
	@RuString("Контрольная сумма для временного файла, ассоциированного с токеном \"{0}\" "
			+ "отличается отпредоставленной в запросе токена.")
	String wrongSha256(String token);
	
	@RuString("Размер загруженного временного файла, ассоциированного с токеном \"{0}\" "
			+ "отличается от размера, предоставленного в запросе токена.")
	String wrongFileSize(String token);
	
	/**
	 * Unlike the others, this one takes a File, and that directory fills the {0} slot.
	 */
	@RuString("Не удалось создать каталог временного хранилища \"{0}\".")
	String failedToCreateTempStorageDirectory(File directory);
}
