/*
 * Issue holds a severity level, a message key or literal message, and string arguments. format
 * looks up the key in a StringResource and fills in the arguments with MessageFormat. Each log
 * overload first passes the issue to an IssueHandler and then writes it to an SLF4J logger at a
 * matching level. Equality and hashing use all three fields.
 */
package com.jalvelio.common.issue;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Issue object. Includes a status and either a message or message key and arguments.
 */
public class Issue {

    private final Level level;

    /**
     * Message key, or actual message.
     */
    private final String key;

    private final String[] args;


    /**
     * @param level specifies the issue level
     * @param key Issue message (or key to Issue message)
     * @param args arguments to use for filling in the message
     */
    Issue( Level level, String key, String... args ) {
        // These checks guarantee that key and args are never null, so equals, toString and format
        // can dereference them directly.
        Preconditions.checkNotNull( level, "level" );
        Preconditions.checkNotNull( key, "key" );
        Preconditions.checkNotNull( args, "args" );

        this.level = level;
        this.key = key;
        // The array is stored as passed, while getArgs hands out a clone.
        this.args = args;
    }

    public Level getLevel() {
        return level;
    }

    public String getKey() {
        return key;
    }

    public String[] getArgs() {
        // A clone, so callers cannot change the stored arguments through the returned array.
        return args.clone();
    }


    public static Issue fatal( String key, String... args ) {
        return new Issue( Level.fatal, key, args );
    }

    public static Issue error( String key, String... args ) {
        return new Issue( Level.error, key, args );
    }

    public static Issue warning( String key, String... args ) {
        return new Issue( Level.warning, key, args );
    }

    /**
     * Format the log message from the template the string resource returns for the key.
     *
     * @param strRes String resource
     */
    public String format( StringResource strRes ) {
        // The Object[] cast passes the arguments as the varargs array itself rather than as one
        // argument. For example, the template "File {0} missing" with args ["a.txt"] gives "File
        // a.txt missing".
        return MessageFormat.format( strRes.getString( getKey() ), (Object[]) getArgs() );
    }


    public void log( IssueHandler handler, StringResource strRes, Logger logger ) {
        // The handler sees the issue before the line is logged; if handle throws, nothing is
        // logged.
        handler.handle( this );
        logIssue( strRes, logger );
    }


    public void logIssue( StringResource strRes, Logger logger ) {
        // Every Level constant has a case: fatal and error both log at error, and warning logs at
        // warn.
        switch ( level ) {
            case fatal:
            case error:
                logger.error( format( strRes ) );
                break;

            case warning:
                logger.warn( format( strRes ) );
                break;
        }
    }


    public void log( IssueHandler handler, StringResource strRes, Logger logger, Throwable throwable ) {
        // The handler runs first, as in the overload without a throwable; the throwable is
        // attached only to the log line.
        handler.handle( this );
        logIssue( strRes, logger, throwable );
    }


    public void logIssue( StringResource strRes, Logger logger, Throwable throwable ) {
        switch ( level ) {
            case fatal:
            case error:
                logger.error( format( strRes ), throwable );
                break;

            case warning:
                logger.warn( format( strRes ), throwable );
                break;
        }
    }


    @Override
    public String toString() {
        // A warning with key "k" and args ["x"] gives "warning : k : [x]"; with no args, the last
        // part is left out.
        return level + " : " + key + (args.length > 0 ? " : " + Arrays.deepToString( args ) : "");
    }


    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final Issue issue = (Issue) o;

        if ( level != issue.level ) {
            return false;
        }
        if ( !key.equals( issue.key ) ) {
            return false;
        }
        // Arrays.equals compares element by element, so distinct arrays holding equal strings
        // still match.
        return Arrays.equals( args, issue.args );
    }


    @Override
    public int hashCode() {
        int result = level.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + (args != null ? Arrays.hashCode( args ) : 0);
        return result;
    }
}
