/*
 * Splits a stream of mailbox database bytes into page-sized buffers and checks each full page that
 * comes after the header pages. check copies input into pageData in slices no larger than the room
 * left in the current page, and calls checkPage after each slice. checkPage advances the shared
 * counters, and once a page fills it converts the page's starting file offset into a logical page
 * number and runs the checker on it. A non-correctable failure reports an error and clears
 * healthy, which stops all further checking; a correctable one only reports a warning. Bytes must
 * arrive in file order, because the offsets only accumulate.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.scan.ItemCheck;
import com.talrotro.exchange.check.ExchangeDatabaseChecker;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerError;
import com.talrotro.exchange.check.ExchangeDatabaseHeaderInfo;
import com.talrotro.exchange.check.PageInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeItemCheck implements ItemCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeItemCheck.class);

    private final StringResource strRes;
    private final String mailboxDatabaseName;
    private final ExchangeDatabaseChecker checker;
    private final ExchangeDatabaseHeaderInfo databaseInfo;
    private final byte[] pageData;
    private final IssueHandler issueHandler;

    /**
     * Number of bytes already filled in pageData for the page being assembled.
     */
    private int pageOffset;
    /**
     * Index of the last completed page. It starts at -1, so the first full page becomes index 0.
     */
    private int pageIndex;
    /**
     * Total bytes consumed so far, which is also the file offset just past the last copied byte.
     */
    private long fileOffset;

    private boolean healthy;

    public ExchangeItemCheck(StringResource strRes, String mailboxDatabaseName, ExchangeDatabaseChecker checker,
            ExchangeDatabaseHeaderInfo databaseInfo, IssueHandler issueHandler) {
        this.strRes = strRes;
        this.mailboxDatabaseName = mailboxDatabaseName;
        this.checker = checker;
        this.databaseInfo = databaseInfo;
        this.issueHandler = issueHandler;
        this.pageData = Memory.newByteArray(databaseInfo.getPageSize());
        // With -1 as the start, exactly getNumberOfHeaderPages() completed pages are skipped
        // before checking begins.
        this.pageIndex = -1;
        this.healthy = true;
    }

    @Override
    public void check(byte[] array, int offset, int length) {
        int inputOffset = offset;
        while (healthy && (inputOffset < offset + length)) {
            // Copies at most what fits in the current page. With a page size of 4096, pageOffset
            // 1000 and 5000 bytes left, the first slice is 3096 bytes and completes the page; the
            // next iteration copies 1904 bytes.
            int copy = Math.min(pageData.length - pageOffset, offset + length - inputOffset);
            System.arraycopy(array, inputOffset, pageData, pageOffset, copy);
            inputOffset += copy;
            checkPage(copy);
        }
    }

    private void checkPage(int copy) {
        fileOffset += copy;
        pageOffset += copy;
        // A partial page is kept, and the next check call continues filling it.
        if (pageOffset < pageData.length) {
            return;
        }

        pageOffset = 0;
        pageIndex++;

        if (pageIndex < databaseInfo.getNumberOfHeaderPages()) {
            return;
        }
        // fileOffset minus the page size is the offset where the just-filled page started. After
        // three 4096-byte pages fileOffset is 12288, so the page started at 8192.
        int pgNo = checker.logicalDatabasePageNumber(fileOffset - pageData.length);
        AtomicReference<PageInfo> pageInfoOut = new AtomicReference<>();
        ExchangeDatabaseCheckerError pageResult = checker.checkDatabasePage(pgNo, pageData, pageInfoOut);
        if (ExchangeDatabaseCheckerError.Success != pageResult) {
            // On failure, the correctable flag in the page info the checker filled decides between
            // an error and a warning.
            if (!pageInfoOut.get().isCorrectableError()) {
                // Clearing healthy ends the loop in check, so later bytes are ignored and no
                // further issues are raised.
                healthy = false;
                Issue issue = Issue.error("exchange.mailbox.database.0.is.corrupt", mailboxDatabaseName);
                issueHandler.handle(issue);
                LOGGER.error(issue.format(strRes));
            } else {
                Issue issue = Issue.warning("exchange.mailbox.database.0.has.corruption.which.can.be.corrected",
                        mailboxDatabaseName);
                issueHandler.handle(issue);
                LOGGER.warn(issue.format(strRes));
            }
        } else {
            LOGGER.trace("Exchange mailbox database '{}' page '{}' has been checked", mailboxDatabaseName, pgNo);
        }
    }

}
