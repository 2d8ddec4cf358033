/*
 * Parses comma-separated reparse tag text into an immutable list of ReparseIdMatcher. parse splits
 * the text into entries and asks tagMatcher for one matcher per entry. An entry that fails to
 * parse is logged and comes back as NONE, which parse then leaves out.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ReparseTagMatcherListParser {
  private static final Logger LOGGER = LoggerFactory.getLogger(ReparseTagMatcherListParser.class);

  private final StringResource strRes;

  @Autowired
  ReparseTagMatcherListParser(final StringResource strRes) {
    this.strRes = strRes;
  }

  public List<BackupReparseDataSupport.ReparseIdMatcher> parse(final String matcherListText) {
    // Results are trimmed and empty pieces dropped, so " 0x1 , ,* " yields ["0x1", "*"], and empty
    // text yields an empty list.
    final List<String> matcherStringList = Splitter.on(",")
        .trimResults()
        .omitEmptyStrings()
        .splitToList(matcherListText);

    final ImmutableList.Builder<BackupReparseDataSupport.ReparseIdMatcher> matcherList = ImmutableList
        .builder();

    for (final String matcherString : matcherStringList) {
      final BackupReparseDataSupport.ReparseIdMatcher matcher = tagMatcher(matcherString);

      // Skipping NONE means one bad entry is dropped while the remaining entries still load.
      if (matcher != BackupReparseDataSupport.ReparseIdMatcher.NONE) {
        matcherList.add(matcher);
      }
    }
    return matcherList.build();
  }

  private BackupReparseDataSupport.ReparseIdMatcher tagMatcher(final String tagString) {
    if ("*".equals(tagString)) {
      return BackupReparseDataSupport.ReparseIdMatcher.ALL;
    }

    try {
      // Long.decode accepts decimal, 0x or # hex, and leading-zero octal. Keeping the low 32 bits
      // lets "0xFFFFFFFF" (4294967295) become the int -1, so tags above Integer.MAX_VALUE keep
      // their bit pattern.
      final long tagAsLong = Long.decode(tagString);
      final int tag = (int) (tagAsLong & 0xFFFFFFFFL);
      return BackupReparseDataSupport.ReparseIdMatcher.withTag(tag);
    } catch (final NumberFormatException ex) {
      // The log message carries the entry text and the decoder's message; parse then drops the
      // entry.
      LOGGER.error(
          strRes.format("win32.could.not.parse.reparse.tag.list.entry", tagString, ex.getMessage()),
          ex);
      return BackupReparseDataSupport.ReparseIdMatcher.NONE;
    }
  }
}
