/*
 * Maps each image the UI uses to the name of its image file, and that name is the only data a
 * constant holds. Most families follow one pattern: a base constant plus state variants. The file
 * names use .gif or .png, with a single .svg. Several file names do not follow their constant
 * names, so find a file through its constant rather than by building the name.
 */
package com.jalvelio.ui.images;

/**
 * Declaration order fixes ordinal() and compareTo() for every constant, so inserting a constant
 * shifts the ordinals of all constants after it.
 */
public enum UiImage {
	SPLASH("splash.gif"),

	FILE("file.gif"),

	/**
	 * The computer family shows the naming most families use. The plain constant gives the base
	 * file, and each variant adds a hyphen and then the state in lower case with underscores, so
	 * COMPUTER_USER_INCLUDED gives computer-user_included.gif.
	 */
	COMPUTER("computer.gif"),
	COMPUTER_CHILD_INCLUDED("computer-child_included.gif"),

	COMPUTER_DEFAULT_INCLUDED("computer-default_included.gif"),
	COMPUTER_DEFAULT_INCLUDED_CHILD_EXCLUDED("computer-default_included_child_excluded.gif"),
	COMPUTER_USER_INCLUDED("computer-user_included.gif"),
	COMPUTER_USER_INCLUDED_CHILD_EXCLUDED("computer-user_included_child_excluded.gif"),
	COMPUTER_USER_EXCLUDED("computer-user_excluded.gif"),

	/**
	 * The network family has the same six state variants as the computer family: child included,
	 * default included with or without child excluded, user included with or without child
	 * excluded, and user excluded.
	 */
	NETWORK("network.gif"),
	NETWORK_CHILD_INCLUDED("network-child_included.gif"),
	NETWORK_DEFAULT_INCLUDED("network-default_included.gif"),
	NETWORK_DEFAULT_INCLUDED_CHILD_EXCLUDED("network-default_included_child_excluded.gif"),
	NETWORK_USER_INCLUDED("network-user_included.gif"),
	NETWORK_USER_INCLUDED_CHILD_EXCLUDED("network-user_included_child_excluded.gif"),
	NETWORK_USER_EXCLUDED("network-user_excluded.gif"),
	NETWORK_SHARE("network_share.gif"),
	/**
	 * Each *_LOGICAL constant (network share, disk, node) maps to a .png among .gif neighbours, so
	 * copy the extension exactly for each constant instead of assuming it.
	 */
	NETWORK_SHARE_LOGICAL("network_share-logical.png"),

	/**
	 * In share file names the base itself holds an underscore, network_share, and the hyphen still
	 * separates base from state. Besides the six common states, shares add user and profile filter
	 * variants, user, profile and system global exclusions, and profile includes, for eighteen
	 * variants in all.
	 */
	NETWORK_SHARE_CHILD_INCLUDED("network_share-child_included.gif"),
	NETWORK_SHARE_DEFAULT_INCLUDED("network_share-default_included.gif"),
	NETWORK_SHARE_DEFAULT_INCLUDED_CHILD_EXCLUDED("network_share-default_included_child_excluded.gif"),
	NETWORK_SHARE_USER_INCLUDED("network_share-user_included.gif"),
	NETWORK_SHARE_USER_INCLUDED_CHILD_EXCLUDED("network_share-user_included_child_excluded.gif"),
	NETWORK_SHARE_USER_EXCLUDED("network_share-user_excluded.gif"),
	NETWORK_SHARE_USER_FILTER_INCLUDED("network_share-user_filter_included.gif"),
	NETWORK_SHARE_USER_FILTER_INCLUDED_CHILD_EXCLUDED("network_share-user_filter_included_child_excluded.gif"),
	NETWORK_SHARE_USER_FILTER_EXCLUDED("network_share-user_filter_excluded.gif"),
	NETWORK_SHARE_USER_GLOBAL_EXCLUDED("network_share-user_global_excluded.gif"),
	NETWORK_SHARE_PROFILE_INCLUDED("network_share-profile_included.gif"),
	NETWORK_SHARE_PROFILE_INCLUDED_CHILD_EXCLUDED("network_share-profile_included_child_excluded.gif"),
	NETWORK_SHARE_PROFILE_EXCLUDED("network_share-profile_excluded.gif"),
	NETWORK_SHARE_PROFILE_FILTER_INCLUDED("network_share-profile_filter_included.gif"),
	NETWORK_SHARE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED("network_share-profile_filter_included_child_excluded.gif"),
	NETWORK_SHARE_PROFILE_FILTER_EXCLUDED("network_share-profile_filter_excluded.gif"),
	NETWORK_SHARE_PROFILE_GLOBAL_EXCLUDED("network_share-profile_global_excluded.gif"),
	NETWORK_SHARE_SYSTEM_GLOBAL_EXCLUDED("network_share-system_global_excluded.gif"),

	/**
	 * The disk family repeats the same eighteen state variants as network shares, plus
	 * DISK_LOGICAL.
	 */
	DISK("disk.gif"),
	DISK_LOGICAL("disk-logical.png"),
	DISK_CHILD_INCLUDED("disk-child_included.gif"),
	DISK_DEFAULT_INCLUDED("disk-default_included.gif"),
	DISK_DEFAULT_INCLUDED_CHILD_EXCLUDED("disk-default_included_child_excluded.gif"),
	DISK_USER_INCLUDED("disk-user_included.gif"),
	DISK_USER_INCLUDED_CHILD_EXCLUDED("disk-user_included_child_excluded.gif"),
	DISK_USER_EXCLUDED("disk-user_excluded.gif"),
	DISK_USER_FILTER_INCLUDED("disk-user_filter_included.gif"),
	DISK_USER_FILTER_INCLUDED_CHILD_EXCLUDED("disk-user_filter_included_child_excluded.gif"),
	DISK_USER_FILTER_EXCLUDED("disk-user_filter_excluded.gif"),
	DISK_USER_GLOBAL_EXCLUDED("disk-user_global_excluded.gif"),
	DISK_PROFILE_INCLUDED("disk-profile_included.gif"),
	DISK_PROFILE_INCLUDED_CHILD_EXCLUDED("disk-profile_included_child_excluded.gif"),
	DISK_PROFILE_EXCLUDED("disk-profile_excluded.gif"),
	DISK_PROFILE_FILTER_INCLUDED("disk-profile_filter_included.gif"),
	DISK_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED("disk-profile_filter_included_child_excluded.gif"),
	DISK_PROFILE_FILTER_EXCLUDED("disk-profile_filter_excluded.gif"),
	DISK_PROFILE_GLOBAL_EXCLUDED("disk-profile_global_excluded.gif"),
	DISK_SYSTEM_GLOBAL_EXCLUDED("disk-system_global_excluded.gif"),

	/**
	 * The node family has the same eighteen states plus NODE_LOGICAL and NODE_DEFAULT_EXCLUDED.
	 */
	NODE("node.gif"),
	NODE_LOGICAL("node-logical.png"),

	NODE_CHILD_INCLUDED("node-child_included.gif"),
	NODE_DEFAULT_INCLUDED("node-default_included.gif"),
	/**
	 * DEFAULT_EXCLUDED exists only for node and item, and it is a .png in both.
	 */
	NODE_DEFAULT_EXCLUDED("node-default_excluded.png"),
	NODE_DEFAULT_INCLUDED_CHILD_EXCLUDED("node-default_included_child_excluded.gif"),
	NODE_USER_INCLUDED("node-user_included.gif"),
	NODE_USER_INCLUDED_CHILD_EXCLUDED("node-user_included_child_excluded.gif"),
	NODE_USER_EXCLUDED("node-user_excluded.gif"),
	NODE_USER_FILTER_INCLUDED("node-user_filter_included.gif"),
	NODE_USER_FILTER_INCLUDED_CHILD_EXCLUDED("node-user_filter_included_child_excluded.gif"),
	NODE_USER_FILTER_EXCLUDED("node-user_filter_excluded.gif"),
	NODE_USER_GLOBAL_EXCLUDED("node-user_global_excluded.gif"),
	NODE_PROFILE_INCLUDED("node-profile_included.gif"),
	NODE_PROFILE_INCLUDED_CHILD_EXCLUDED("node-profile_included_child_excluded.gif"),
	NODE_PROFILE_EXCLUDED("node-profile_excluded.gif"),
	NODE_PROFILE_FILTER_INCLUDED("node-profile_filter_included.gif"),
	NODE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED("node-profile_filter_included_child_excluded.gif"),
	NODE_PROFILE_FILTER_EXCLUDED("node-profile_filter_excluded.gif"),
	NODE_PROFILE_GLOBAL_EXCLUDED("node-profile_global_excluded.gif"),
	NODE_SYSTEM_GLOBAL_EXCLUDED("node-system_global_excluded.gif"),

	/**
	 * Items have no CHILD_INCLUDED or *_CHILD_EXCLUDED variants, but they add ITEM_DELETED and
	 * ITEM_MALWARE after the state variants.
	 */
	ITEM("item.gif"),
	ITEM_DEFAULT_INCLUDED("item-default_included.gif"),
	ITEM_DEFAULT_EXCLUDED("item-default_excluded.png"),
	ITEM_USER_INCLUDED("item-user_included.gif"),
	ITEM_USER_EXCLUDED("item-user_excluded.gif"),
	ITEM_USER_FILTER_INCLUDED("item-user_filter_included.gif"),
	ITEM_USER_FILTER_EXCLUDED("item-user_filter_excluded.gif"),
	ITEM_USER_GLOBAL_EXCLUDED("item-user_global_excluded.gif"),
	ITEM_PROFILE_INCLUDED("item-profile_included.gif"),
	ITEM_PROFILE_EXCLUDED("item-profile_excluded.gif"),
	ITEM_PROFILE_FILTER_INCLUDED("item-profile_filter_included.gif"),
	ITEM_PROFILE_FILTER_EXCLUDED("item-profile_filter_excluded.gif"),
	ITEM_PROFILE_GLOBAL_EXCLUDED("item-profile_global_excluded.gif"),
	ITEM_SYSTEM_GLOBAL_EXCLUDED("item-system_global_excluded.gif"),
	ITEM_DELETED("item-deleted.gif"),
	ITEM_MALWARE("item-malware.gif"),

	/**
	 * The sql, sql_server and sql_instance bases each carry the six common states, and their file
	 * bases keep the underscore as in sql_server-user_excluded.gif.
	 */
	SQL("sql.gif"),
	SQL_CHILD_INCLUDED("sql-child_included.gif"),
	SQL_DEFAULT_INCLUDED("sql-default_included.gif"),
	SQL_DEFAULT_INCLUDED_CHILD_EXCLUDED("sql-default_included_child_excluded.gif"),
	SQL_USER_INCLUDED("sql-user_included.gif"),
	SQL_USER_INCLUDED_CHILD_EXCLUDED("sql-user_included_child_excluded.gif"),
	SQL_USER_EXCLUDED("sql-user_excluded.gif"),
	SQL_SERVER("sql_server.gif"),
	SQL_SERVER_CHILD_INCLUDED("sql_server-child_included.gif"),
	SQL_SERVER_DEFAULT_INCLUDED("sql_server-default_included.gif"),
	SQL_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED("sql_server-default_included_child_excluded.gif"),
	SQL_SERVER_USER_INCLUDED("sql_server-user_included.gif"),
	SQL_SERVER_USER_INCLUDED_CHILD_EXCLUDED("sql_server-user_included_child_excluded.gif"),
	SQL_SERVER_USER_EXCLUDED("sql_server-user_excluded.gif"),
	SQL_INSTANCE("sql_instance.gif"),
	SQL_INSTANCE_CHILD_INCLUDED("sql_instance-child_included.gif"),
	SQL_INSTANCE_DEFAULT_INCLUDED("sql_instance-default_included.gif"),
	SQL_INSTANCE_DEFAULT_INCLUDED_CHILD_EXCLUDED("sql_instance-default_included_child_excluded.gif"),
	SQL_INSTANCE_USER_INCLUDED("sql_instance-user_included.gif"),
	SQL_INSTANCE_USER_INCLUDED_CHILD_EXCLUDED("sql_instance-user_included_child_excluded.gif"),
	SQL_INSTANCE_USER_EXCLUDED("sql_instance-user_excluded.gif"),
	SQL_DATABASE("sql_database.gif"),
	SQL_DATABASE_DEFAULT_INCLUDED("sql_database-default_included.gif"),
	/**
	 * USER_EXPLICIT_INCLUDED appears only for sql database, system state writer, exchange mailbox
	 * database, Hyper-V host and Hyper-V virtual machine. Those families have just default
	 * included, user included, user explicit included and user excluded.
	 */
	SQL_DATABASE_USER_EXPLICIT_INCLUDED("sql_database-user_explicit_included.gif"),
	SQL_DATABASE_USER_INCLUDED("sql_database-user_included.gif"),
	SQL_DATABASE_USER_EXCLUDED("sql_database-user_excluded.gif"),
	/**
	 * The file base here is systemstate, with no underscore, even though the constant is
	 * SYSTEM_STATE.
	 */
	SYSTEM_STATE("systemstate.gif"),
	SYSTEM_STATE_CHILD_INCLUDED("systemstate-child_included.gif"),
	SYSTEM_STATE_DEFAULT_INCLUDED("systemstate-default_included.gif"),
	SYSTEM_STATE_DEFAULT_INCLUDED_CHILD_EXCLUDED("systemstate-default_included_child_excluded.gif"),
	SYSTEM_STATE_USER_INCLUDED("systemstate-user_included.gif"),
	SYSTEM_STATE_USER_INCLUDED_CHILD_EXCLUDED("systemstate-user_included_child_excluded.gif"),
	SYSTEM_STATE_USER_EXCLUDED("systemstate-user_excluded.gif"),
	/**
	 * Writer files chain two hyphenated parts, so SYSTEM_STATE_WRITER_DEFAULT_INCLUDED gives
	 * systemstate-writer-default_included.gif.
	 */
	SYSTEM_STATE_WRITER("systemstate-writer.gif"),
	SYSTEM_STATE_WRITER_DEFAULT_INCLUDED("systemstate-writer-default_included.gif"),
	SYSTEM_STATE_WRITER_USER_EXPLICIT_INCLUDED("systemstate-writer-user_explicit_included.gif"),
	SYSTEM_STATE_WRITER_USER_INCLUDED("systemstate-writer-user_included.gif"),
	SYSTEM_STATE_WRITER_USER_EXCLUDED("systemstate-writer-user_excluded.gif"),

	/**
	 * The exchange server carries the six common states, and its mailbox database uses the
	 * four-state set with explicit include.
	 */
	EXCHANGE_SERVER("exchange_server.gif"),
	EXCHANGE_SERVER_CHILD_INCLUDED("exchange_server-child_included.gif"),
	EXCHANGE_SERVER_DEFAULT_INCLUDED("exchange_server-default_included.gif"),
	EXCHANGE_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED("exchange_server-default_included_child_excluded.gif"),
	EXCHANGE_SERVER_USER_INCLUDED("exchange_server-user_included.gif"),
	EXCHANGE_SERVER_USER_INCLUDED_CHILD_EXCLUDED("exchange_server-user_included_child_excluded.gif"),
	EXCHANGE_SERVER_USER_EXCLUDED("exchange_server-user_excluded.gif"),
	EXCHANGE_MAILBOX_DATABASE("exchange_mailbox_database.gif"),
	EXCHANGE_MAILBOX_DATABASE_DEFAULT_INCLUDED("exchange_mailbox_database-default_included.gif"),
	EXCHANGE_MAILBOX_DATABASE_USER_EXPLICIT_INCLUDED("exchange_mailbox_database-user_explicit_included.gif"),
	EXCHANGE_MAILBOX_DATABASE_USER_INCLUDED("exchange_mailbox_database-user_included.gif"),
	EXCHANGE_MAILBOX_DATABASE_USER_EXCLUDED("exchange_mailbox_database-user_excluded.gif"),

    /**
     * The Hyper-V server has the six common states, but USER_EXCLUDED is declared before
     * USER_INCLUDED_CHILD_EXCLUDED, the reverse of the other families, so their relative ordinals
     * differ.
     */
    HYPERV_SERVER("hyperv_server.gif"),
    HYPERV_SERVER_CHILD_INCLUDED("hyperv_server-child_included.gif"),
    HYPERV_SERVER_DEFAULT_INCLUDED("hyperv_server-default_included.gif"),
    HYPERV_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED("hyperv_server-default_included_child_excluded.gif"),
    HYPERV_SERVER_USER_INCLUDED("hyperv_server-user_included.gif"),
    HYPERV_SERVER_USER_EXCLUDED("hyperv_server-user_excluded.gif"),
    HYPERV_SERVER_USER_INCLUDED_CHILD_EXCLUDED("hyperv_server-user_included_child_excluded.gif"),
    /**
     * Hyper-V host and virtual machine use the four-state set with explicit include and have no
     * child variants.
     */
    HYPERV_HOST("hyperv_host.gif"),
    HYPERV_HOST_DEFAULT_INCLUDED("hyperv_host-default_included.gif"),
    HYPERV_HOST_USER_INCLUDED("hyperv_host-user_included.gif"),
	HYPERV_HOST_USER_EXPLICIT_INCLUDED("hyperv_host-user_explicit_included.gif"),
	HYPERV_HOST_USER_EXCLUDED("hyperv_host-user_excluded.gif"),
	HYPERV_VIRTUAL_MACHINE("hyperv_virtual_machine.gif"),
	HYPERV_VIRTUAL_MACHINE_DEFAULT_INCLUDED("hyperv_virtual_machine-default_included.gif"),
	HYPERV_VIRTUAL_MACHINE_USER_INCLUDED("hyperv_virtual_machine-user_included.gif"),
	HYPERV_VIRTUAL_MACHINE_USER_EXPLICIT_INCLUDED("hyperv_virtual_machine-user_explicit_included.gif"),
	HYPERV_VIRTUAL_MACHINE_USER_EXCLUDED("hyperv_virtual_machine-user_excluded.gif"),
	/**
	 * Despite its prefix, NETWORK_ADD_ACTION is not a network state variant, and its file name has
	 * no hyphenated state suffix.
	 */
	NETWORK_ADD_ACTION("network_add_action.gif"),

	BROKEN("broken.gif"),
	BACKUP("backup.gif"),

	SERVER("server.gif"),
	LOADING("loading.gif"),
	LOADING_MEDIUM("loading_medium.gif"),
	STARTUP("startup.gif"),

	/**
	 * ICON, ICON_PNG and ICON_SVG share the base icon and differ only in extension, and ICON_SVG
	 * is the only .svg in the enum.
	 */
	ICON("icon.gif"),
	ICON_PNG("icon.png"),
	ICON_SVG("icon.svg"),
	/**
	 * The file name text_align_justified.png has no link to the constant name LOGS.
	 */
	LOGS("text_align_justified.png"),
	PENDING("pending.gif"),
	ONLINE("online.gif"),
	ARCHIVED("archived.gif"),
	ROLLUP("rollup.gif"),
	HSM("hsm.gif"),
	SNAPSHOT("snapshot.gif"),
	LOCAL("local.gif"),
	UNKNOWN("unknown.gif"),
	UNCLASSIFIED("unclassified.gif"),
	FINALISE_PENDING("finalise_pending.gif"),

	CHECK_BLACK("check_black.gif"),
	CHECK_GREEN("check_green.gif"),
	CHECK_RED("check_red.gif"),
	RADIO_OFF("radio_off.png"),
	RADIO_ON("radio_on.png"),

	/**
	 * Mode files put mode first, so LOCAL_MODE gives mode_local.gif. Every *_CHILD_INCLUDED mode
	 * file is a .png, and the plain ones are .gif except CAPITA_MODE and SYSTEM_STATE_MODE. System
	 * state is spelled system-state here, not systemstate.
	 */
	WIZARD_PANEL("wizpanel.gif"),
	LOCAL_MODE("mode_local.gif"),
	LOCAL_MODE_CHILD_INCLUDED("mode_local-child_included.png"),
	NETWORK_MODE("mode_network.gif"),
	NETWORK_MODE_CHILD_INCLUDED("mode_network-child_included.png"),
	SQL_MODE("mode_sql.gif"),
	SQL_MODE_CHILD_INCLUDED("mode_sql-child_included.png"),
	EXCHANGE_MODE("mode_exchange.gif"),
	EXCHANGE_MODE_CHILD_INCLUDED("mode_exchange-child_included.png"),
	HYPERV_MODE("mode_hyperv.gif"),
	HYPERV_MODE_CHILD_INCLUDED("mode_hyperv-child_included.png"),
	WRITERS_MODE("mode_writers.gif"),
	WRITERS_MODE_CHILD_INCLUDED("mode_writers-child_included.png"),
	CAPITA_MODE("mode_capita.png"),
	CAPITA_MODE_CHILD_INCLUDED("mode_capita-child_included.png"),
	SYSTEM_STATE_MODE("mode_system-state.png"),
	SYSTEM_STATE_MODE_CHILD_INCLUDED("mode_system-state-child_included.png"),

	/**
	 * Most *_TB files add a trailing t to the base word, as in calculatet, helpt, archivet,
	 * backupt, restoret, optionst and schedulet. INSTANT_DATA_TB, SCAN_TB, POWERED_TB and the two
	 * log summary constants do not, and LOG_SUMMARY_DISABLED_TB ends in d instead.
	 */
	CALCULATE_TB("calculatet.gif"),
	HELP_TB("helpt.gif"),
	ARCHIVE_TB("archivet.png"),
	BACKUP_TB("backupt.gif"),
	RESTORE_TB("restoret.gif"),
	INSTANT_DATA_TB("instant_data_large.png"),
	SCAN_TB("insight_scan.png"),
	OPTIONS_TB("optionst.png"),
	SCHEDULE_TB("schedulet.gif"),
	POWERED_TB("pba5.gif"),
	LOG_SUMMARY_TB("log_summary.gif"),
	LOG_SUMMARY_DISABLED_TB("log_summaryd.gif"),

	/**
	 * The six toggle constants cover on and off, each in a normal, hover and disabled form, and
	 * all of them are .png.
	 */
	TOGGLE_ON("toggle_on.png"),
	TOGGLE_ON_HOVER("toggle_on_hover.png"),
	TOGGLE_ON_DISABLED("toggle_on_disabled.png"),
	TOGGLE_OFF("toggle_off.png"),
	TOGGLE_OFF_HOVER("toggle_off_hover.png"),
	TOGGLE_OFF_DISABLED("toggle_off_disabled.png"),

	HELP_P("helpp.gif"),
	HELP_CLOSE("help_close.gif"),
	HELP_CLOSE_PRESSED("help_close_pressed.gif"),

	/**
	 * SERVICE_CONNECTED and SERVICE_ERROR map to server_connection.png and server_error.png.
	 * RESTORE_FROM_ALTERNATE_LOCATION maps to restore_alternative_server.png, so these file names
	 * do not mirror their constants.
	 */
	SERVICE_CONNECTED("server_connection.png"),
	SERVICE_ERROR("server_error.png"),
	REMOTE_CONNECTED("remote_connected.png"),
	REMOTE_ERROR("remote_error.png"),
	GENERATE_REPORT("generate_report.png"),
	REFRESH("refresh.png"),
	RESTORE_FROM_ALTERNATE_LOCATION("restore_alternative_server.png"),
	INSTANT_DATA("instant_data.png"),

	/**
	 * WARN_16 and FAIL_16 map to warning_16.png and error_16.png, so the words differ from the
	 * constants while the 16 is kept.
	 */
	PASS_16("pass_16.png"),
	WARN_16("warning_16.png"),
	WARNING_INFO_16("warning_info_16.png"),
	FAIL_16("error_16.png"),
	UP_ARROW("up.png"),
	DOWN_ARROW("down.png"),
	CLOSE("close.png"),

	UP_FOLDER_TRAVERSAL("up_folder_traversal.png"),
	PASSWORD_CONCEAL("conceal.png"),
	/**
	 * The last constant has no trailing comma and the lone semicolon ends the list, so a constant
	 * appended here needs a comma added to this line.
	 */
	PASSWORD_REVEAL("reveal.png")
    ;

	/**
	 * This is an instance field of the enum itself and leaves java.lang.Enum's name() untouched.
	 */
	private final String name;

	/**
	 * Enum constructors are implicitly private, so only the constants above create instances, each
	 * with one fixed file name.
	 */
	UiImage(final String name) {
		this.name = name;
	}

	/**
	 * Returns the file name, not the identifier: on SPLASH, Enum.name() gives "SPLASH" while
	 * getName() gives "splash.gif". It is package-private, so only code in com.jalvelio.ui.images
	 * can call it.
	 */
	String getName() {
		return this.name;
	}
}
