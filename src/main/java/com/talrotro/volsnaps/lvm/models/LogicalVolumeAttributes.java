package com.talrotro.volsnaps.lvm.models;

import org.slf4j.LoggerFactory;

/**
 * Immutable decoding of the lvs lv_attr string, one enum per character position, 0 to 9.
 */
public class LogicalVolumeAttributes {

  /**
   * Position 0 of lv_attr. Each enum maps one attribute character; NA_ is lvs's '-' placeholder
   * and UNKNOWN_VALUE_ marks a character not listed or a position missing from the string.
   */
  public enum VolumeType {
    CACHE('C'),
    MIRRORED('m'),
    MIRRORED_WITHOUT_INITIAL_SYNC('M'),
    ORIGIN('o'),
    ORIGIN_WITH_MERGING_SNAPSHOT('O'),
    RAID('r'),
    RAID_WITHOUT_INITIAL_SYNC('R'),
    SNAPSHOT('s'),
    MERGING_SNAPSHOT('S'),
    PVMOVE('p'),
    VIRTUAL('v'),
    MIRROR_OR_RAID_IMAGE('i'),
    MIRROR_OR_RAID_IMAGE_OUT_OF_SYNC('I'),
    MIRROR_LOG_DEVICE('l'),
    UNDER_CONVERSION('c'),
    THIN_VOLUME('V'),
    THIN_POOL('t'),
    THIN_POOL_DATA('T'),
    RAID_OR_POOL_METADATA_OR_POOL_METADATA_SPARE('e'),
    NA_('-'),
    /**
     * '\0' never appears in lvs output, so this constant is only reached through the fallback, not
     * by a match.
     */
    UNKNOWN_VALUE_('\0');
    private final char ch;

    VolumeType(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    /**
     * Linear scan over the constants; an unlisted character is logged at debug and mapped to
     * UNKNOWN_VALUE_ instead of throwing, so newer lvs flags do not break parsing.
     */
    public static VolumeType valueOf(final char ch) {
      for (final VolumeType v : VolumeType.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for VolumeType", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 1 of lv_attr.
   */
  public enum Permissions {
    WRITABLE('w'),
    READ_ONLY('r'),
    READ_ONLY_ACTIVATION_OF_NON_READ_ONLY_VOLUME('R'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    Permissions(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static Permissions valueOf(final char ch) {
      for (final Permissions v : Permissions.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for Permissions", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 2 of lv_attr. Uppercase letters are distinct constants: 'n' is NORMAL but 'N' is
   * NORMAL_LOCKED.
   */
  public enum AllocationPolicy {
    ANYWHERE('a'),
    CONTIGUOUS('c'),
    INHERITED('i'),
    CLING('l'),
    NORMAL('n'),
    NORMAL_LOCKED('N'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    AllocationPolicy(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static AllocationPolicy valueOf(final char ch) {
      for (final AllocationPolicy v : AllocationPolicy.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for AllocationPolicy", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 3 of lv_attr.
   */
  public enum FixedMinor {
    FIXED_MINOR('m'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    FixedMinor(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static FixedMinor valueOf(final char ch) {
      for (final FixedMinor v : FixedMinor.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for FixedMinor", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 4 of lv_attr.
   */
  public enum State {
    ACTIVE('a'),
    HISTORICAL('h'),
    SUSPENDED('s'),
    INVALID_SNAPSHOT('I'),
    INVALID_SUSPENDED_SNAPSHOT('S'),
    SNAPSHOT_MERGE_FAILED('m'),
    SUSPENDED_SNAPSHOT_MERGE_FAILED('M'),
    MAPPED_DEVICE_PRESENT_WITHOUT_TABLES('d'),
    MAPPED_DEVICE_PRESENT_WITH_INACTIVE_TABLE('i'),
    THIN_POOL_CHECK_NEEDED('c'),
    SUSPENDED_THIN_POOL_CHECK_NEEDED('C'),
    /**
     * UNKNOWN is lvs's own 'X' report, distinct from UNKNOWN_VALUE_, which means the character was
     * not recognized.
     */
    UNKNOWN('X'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    State(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static State valueOf(final char ch) {
      for (final State v : State.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for State", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 5 of lv_attr.
   */
  public enum DeviceOpen {
    DEVICE_OPEN('o'),
    UNKNOWN('X'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    DeviceOpen(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static DeviceOpen valueOf(final char ch) {
      for (final DeviceOpen v : DeviceOpen.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for DeviceOpen", ch);
      return UNKNOWN_VALUE_;
    }

  }

  /**
   * Position 6 of lv_attr. 'u' maps to UNKNOWN, a value lvs itself reports.
   */
  public enum TargetType {
    CACHE('C'),
    MIRROR('m'),
    RAID('r'),
    SNAPSHOT('s'),
    THIN('t'),
    UNKNOWN('u'),
    VIRTUAL('v'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    TargetType(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static TargetType valueOf(final char ch) {
      for (final TargetType v : TargetType.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for TargetType", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 7 of lv_attr.
   */
  public enum NewDataBlocks {
    ZEROED('z'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    NewDataBlocks(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static NewDataBlocks valueOf(final char ch) {
      for (final NewDataBlocks v : NewDataBlocks.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for NewDataBlocks", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 8 of lv_attr.
   */
  public enum VolumeHealth {
    PARTIAL('p'),
    UNKNOWN('X'),
    REFRESH_NEEDED('r'),
    MISMATCHES_EXIST('m'),
    WRITE_MOSTLY('w'),
    FAILED('F'),
    OUT_OF_DATA_SPACE('D'),
    METADATA_READ_ONLY('M'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');

    private final char ch;

    VolumeHealth(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static VolumeHealth valueOf(final char ch) {
      for (final VolumeHealth v : VolumeHealth.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for VolumeHealth", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Position 9 of lv_attr.
   */
  public enum SkipActivation {
    SKIP_ACTIVATION('k'),
    NA_('-'),
    UNKNOWN_VALUE_('\0');
    private final char ch;

    SkipActivation(final char ch) {
      this.ch = ch;
    }

    public char getCh() {
      return ch;
    }

    public static SkipActivation valueOf(final char ch) {
      for (final SkipActivation v : SkipActivation.class.getEnumConstants()) {
        if (ch == v.getCh()) {
          return v;
        }
      }
      LoggerFactory.getLogger(LogicalVolumeAttributes.class).debug("Unknown value '{}' for SkipActivation", ch);
      return UNKNOWN_VALUE_;
    }
  }

  /**
   * Will parse the output of lvs field lv_attr into the POJO described below<br>
   *
   * @From LINUX man pages<br>
   *          {@literal C - Cache or cache pool, m - Mirrored, M - Mirrored without initial sync,}<br>
   *          {@literal o - Origin, O - Origin with merging snapshot, r - RAID,}<br>
   *          {@literal R - RAID without initial sync, s - Snapshot, S - merging snapshot, p - pvmove,}<br>
   *          {@literal v - Virtual, i - mirror or raid image, I - mirror or RAID image out-of-sync,}<br>
   *          {@literal l - mirror log device, c - Under conversion, V - Thin Volume, t - Thin Pool,}<br>
   *          {@literal T - Thin pool data, e - RAID or pool metadata or pool metadata spare}<br>
   *          {@literal w - Writable, r - Read-only, R - Read-only activation of non-read-only volume}<br>
   *          {@literal a - anywhere, c - contiguous, i - inherited, l - cling, n - normal, N - normal locked}<br>
   *          {@literal m - fixed minor}<br>
   *          {@literal a - active, h - historical, s - suspended, I - Invalid snapshot,}<br>
   *          {@literal S - Invalid suspended snapshot, m - snapshot merge failed,}<br>
   *          {@literal M - Suspended snapshot merge failed, d - mapped device present without tables,}<br>
   *          {@literal i - mapped device present with inactive table, c - thin-pool check needed,}<br>
   *          {@literal C - suspended thin-pool check needed, X - unknown}<br>
   *          {@literal o - Open}<br>
   *          {@literal C - cache, m - mirror, r - raid, s - snapshot, t - thin, u - unknown, v - virtual}<br>
   *          {@literal z - zeroed}<br>
   *          {@literal p - partial, r - refresh needed, m - mismatches exist, w - writemostly,}<br>
   *          {@literal X - unknown, F - Failed, D - Out of data space, M - Metadata read only}<br>
   *          {@literal k - activation skipped}<br>
   *
   * @param s the full 10 digit attribute string
   * @return the attribute object; positions missing from a shorter string are UNKNOWN_VALUE_.
   */
  public static LogicalVolumeAttributes parse(final String s) {
    // Each position is read only when the string is long enough, so an empty or short string
    // yields UNKNOWN_VALUE_ for the remaining fields instead of an index error; a null string
    // throws.
    VolumeType volumeType =
        VolumeType.UNKNOWN_VALUE_;
    // For example "owi-a-s---" gives ORIGIN, WRITABLE, INHERITED, NA_, ACTIVE, NA_, SNAPSHOT and
    // NA_ for the last three.
    if (s.length() > 0) {
      volumeType = VolumeType.valueOf(s.charAt(0));
    }

    Permissions permissions =
        Permissions.UNKNOWN_VALUE_;
    if (s.length() > 1) {
      permissions = Permissions.valueOf(s.charAt(1));
    }

    AllocationPolicy allocationPolicy =
        AllocationPolicy.UNKNOWN_VALUE_;
    if (s.length() > 2) {
      allocationPolicy = AllocationPolicy.valueOf(s.charAt(2));
    }

    FixedMinor fixedMinor =
        FixedMinor.UNKNOWN_VALUE_;
    if (s.length() > 3) {
      fixedMinor = FixedMinor.valueOf(s.charAt(3));
    }

    State state =
        State.UNKNOWN_VALUE_;
    if (s.length() > 4) {
      state = State.valueOf(s.charAt(4));
    }

    DeviceOpen deviceOpen =
        DeviceOpen.UNKNOWN_VALUE_;
    if (s.length() > 5) {
      deviceOpen = DeviceOpen.valueOf(s.charAt(5));
    }

    TargetType targetType =
        TargetType.UNKNOWN_VALUE_;
    if (s.length() > 6) {
      targetType = TargetType.valueOf(s.charAt(6));
    }

    NewDataBlocks newDataBlocks =
        NewDataBlocks.UNKNOWN_VALUE_;
    if (s.length() > 7) {
      newDataBlocks = NewDataBlocks.valueOf(s.charAt(7));
    }

    VolumeHealth volumeHealth =
        VolumeHealth.UNKNOWN_VALUE_;
    if (s.length() > 8) {
      volumeHealth = VolumeHealth.valueOf(s.charAt(8));
    }

    SkipActivation skipActivation =
        SkipActivation.UNKNOWN_VALUE_;
    if (s.length() > 9) {
      skipActivation = SkipActivation.valueOf(s.charAt(9));
    }

    return new LogicalVolumeAttributes(
        volumeType,
        permissions,
        allocationPolicy,
        fixedMinor,
        state,
        deviceOpen,
        targetType,
        newDataBlocks,
        volumeHealth,
        skipActivation);
  }

  private final VolumeType volumeType;
  private final Permissions permissions;
  private final AllocationPolicy allocationPolicy;
  private final FixedMinor fixedMinor;
  private final State state;
  private final DeviceOpen deviceOpen;
  private final TargetType targetType;
  private final NewDataBlocks newDataBlocks;
  private final VolumeHealth volumeHealth;
  private final SkipActivation skipActivation;

  /**
   * Private; instances are built only through parse.
   */
  private LogicalVolumeAttributes(
      final VolumeType volumeType,
      final Permissions permissions,
      final AllocationPolicy allocationPolicy,
      final FixedMinor fixedMinor,
      final State state,
      final DeviceOpen deviceOpen,
      final TargetType targetType,
      final NewDataBlocks newDataBlocks,
      final VolumeHealth volumeHealth,
      final SkipActivation skipActivation) {
    this.volumeType = volumeType;
    this.permissions = permissions;
    this.allocationPolicy = allocationPolicy;
    this.fixedMinor = fixedMinor;
    this.state = state;
    this.deviceOpen = deviceOpen;
    this.targetType = targetType;
    this.newDataBlocks = newDataBlocks;
    this.volumeHealth = volumeHealth;
    this.skipActivation = skipActivation;
  }

  public VolumeType getVolumeType() {
    return volumeType;
  }

  public Permissions getPermissions() {
    return permissions;
  }

  public AllocationPolicy getAllocationPolicy() {
    return allocationPolicy;
  }

  public FixedMinor getFixedMinor() {
    return fixedMinor;
  }

  public State getState() {
    return state;
  }

  public DeviceOpen getDeviceOpen() {
    return deviceOpen;
  }

  public TargetType getTargetType() {
    return targetType;
  }

  public NewDataBlocks getNewDataBlocks() {
    return newDataBlocks;
  }

  public VolumeHealth getVolumeHealth() {
    return volumeHealth;
  }

  public SkipActivation getSkipActivation() {
    return skipActivation;
  }

  @Override
  public String toString() {
    return "LogicalVolumeAttributes{"
        + "volumeType=" + volumeType
        + ", permissions=" + permissions
        + ", allocationPolicy=" + allocationPolicy
        + ", fixedMinor=" + fixedMinor
        + ", state=" + state
        + ", deviceOpen=" + deviceOpen
        + ", targetType=" + targetType
        + ", newDataBlocks=" + newDataBlocks
        + ", volumeHealth=" + volumeHealth
        + ", skipActivation=" + skipActivation
        + '}';
  }
}
