/*
 * Resolves, for one entry of a tree, which of several competing inclusion and exclusion settings
 * wins, each setting carrying the Source rank it came from. The constructor stores the ranks, and
 * the first call to getResult picks the item or node rule set and caches a Result. Every query
 * method (getState, isOverruled and the isIncludedBy/isExcludedBy helpers) reads that cached
 * Result. Sources compare by declaration order, so a later constant outranks an earlier one, and
 * NONE marks a setting that is absent. Nodes, unlike items, also weigh the ranks of inclusions and
 * exclusions among their children.
 */
package com.jalvelio.ui.model;

import com.jalvelio.selection.ItemFilter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class TreeUiRule
{
    /**
     * Ranks compare by ordinal, from NONE lowest to FEATURE highest, so reordering these constants
     * changes every precedence decision in this class.
     */
    public enum Source
    {
        NONE,
        DEFAULT,
        USER,
        PROFILE,
        SYSTEM,
        FEATURE;

        /**
         * Returns the higher-ranked of the two and keeps this on a tie; e.g. USER.max(SYSTEM) is
         * SYSTEM and USER.max(USER) is this.
         */
        public Source max( Source other )
        {
            if ( isLessThan( other ) )
            {
                return other;
            }
            else
            {
                return this;
            }
        }

        /**
         * True only when this ranks at or above every argument, and true with no arguments; e.g.
         * USER.isGreaterThanOrEqualTo(USER, DEFAULT) is true.
         */
        public boolean isGreaterThanOrEqualTo( Source... values )
        {
            for ( Source value : values )
            {
                if ( compareTo( value ) < 0 )
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * Strict form: any argument of equal or higher rank makes it false, so
         * USER.isGreaterThan(USER) is false.
         */
        public boolean isGreaterThan( Source... values )
        {
            for ( Source value : values )
            {
                if ( compareTo( value ) <= 0 )
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * True only when this ranks below every argument, so NONE.isLessThan(NONE) is false.
         */
        public boolean isLessThan( Source... values )
        {
            for ( Source value : values )
            {
                if ( compareTo( value ) >= 0 )
                {
                    return false;
                }
            }

            return true;
        }

        /**
         * True only when every argument is this very constant; called on NONE to test that a whole
         * group of settings is absent.
         */
        public boolean isEqualTo( Source... values )
        {
            for ( Source value : values )
            {
                if ( !equals( value ) )
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Names the kind of setting that produced the winning Source; the CHILD_EXCLUDED variants come
     * only from computeNodeResult, where the entry counts as included while something below it is
     * excluded.
     */
    enum SourceState
    {
        INCLUDED_EXPLICIT,
        INCLUDED_IMPLICIT,
        INCLUDED_EXPLICIT_CHILD_EXCLUDED,
        INCLUDED_IMPLICIT_CHILD_EXCLUDED,
        EXCLUDED,
        FILTER_INCLUDED,
        FILTER_INCLUDED_CHILD_EXCLUDED,
        FILTER_EXCLUDED,
        GLOBAL_EXCLUDED
    }

    /**
     * SOURCE means the Result carries a Source and a SourceState; NONE and CHILD_INCLUDED carry
     * neither.
     */
    enum CommonState
    {
        NONE, CHILD_INCLUDED, SOURCE
    }

    public static class Result
    {
        private final CommonState commonState;
        private final Source source;
        private final SourceState sourceState;

        /**
         * Leaves source and sourceState null, so callers check that getState() is SOURCE before
         * reading them, as each query method in this class does.
         */
        Result( CommonState commonState )
        {
            this.commonState = commonState;
            this.source = null;
            this.sourceState = null;
        }

        Result( Source source, SourceState sourceState )
        {
            this.commonState = CommonState.SOURCE;
            this.source = source;
            this.sourceState = sourceState;
        }

        public CommonState getState()
        {
            return commonState;
        }

        public Source getSource()
        {
            return source;
        }

        public SourceState getSourceState()
        {
            return sourceState;
        }
    }

    /**
     * Stateless factory shared through RESULT_BUILDER; each method pairs the given Source with one
     * fixed SourceState.
     */
    private static class ResultBuilder
    {
        Result none()
        {
            return new Result( CommonState.NONE );
        }

        Result childIncluded()
        {
            return new Result( CommonState.CHILD_INCLUDED );
        }

        Result explicitlyIncluded( Source source )
        {
            return new Result( source, SourceState.INCLUDED_EXPLICIT );
        }

        Result implicitlyIncluded( Source source )
        {
            return new Result( source, SourceState.INCLUDED_IMPLICIT );
        }

        Result explicitlyIncludedChildExcluded( Source source )
        {
            return new Result( source, SourceState.INCLUDED_EXPLICIT_CHILD_EXCLUDED );
        }

        Result implicitlyIncludedChildExcluded( Source source )
        {
            return new Result( source, SourceState.INCLUDED_IMPLICIT_CHILD_EXCLUDED );
        }

        Result excluded( Source source )
        {
            return new Result( source, SourceState.EXCLUDED );
        }

        Result filterIncluded( Source source )
        {
            return new Result( source, SourceState.FILTER_INCLUDED );
        }

        Result filterIncludedChildExcluded( Source source )
        {
            return new Result( source, SourceState.FILTER_INCLUDED_CHILD_EXCLUDED );
        }

        Result filterExcluded( Source source )
        {
            return new Result( source, SourceState.FILTER_EXCLUDED );
        }

        Result globalExcluded( Source source )
        {
            return new Result( source, SourceState.GLOBAL_EXCLUDED );
        }
    }

    /**
     * Coarse view returned by getState, folding the nine SourceStates into included or excluded.
     */
    public enum State
    {
        NONE, INCLUDED, EXCLUDED
    }

    private static final ResultBuilder RESULT_BUILDER = new ResultBuilder();

    /**
     * Chooses the rule set: true uses computeItemResult and false uses computeNodeResult; filter
     * states also count in isOverruled, isIncludedBy and isExcludedBy only when this is true.
     */
    private final boolean item;
    /**
     * Consulted only when it equals a winning implicitInclusion, which marks that inclusion as
     * explicit rather than implicit.
     */
    private final Source explicitInclusion;
    final Source implicitInclusion;
    final Source exclusion;
    private final Source filterInclusion;
    final Map<Source, Set<ItemFilter>> filterInclusionRules;
    private final Source filterExclusion;
    final Map<Source, Set<ItemFilter>> filterExclusionRules;
    /**
     * Both child ranks are read only by computeNodeResult.
     */
    private final Source childInclusion;
    private final Source childExclusion;
    final Source globalExclusion;
    private final boolean userIncluded;
    private final boolean userExcluded;
    private final boolean userFilterIncluded;
    private final boolean userFilterExcluded;

    // Lazily computed by getResult()
    private Result result;

    /**
     * Every rank is NONE and item is false, so it resolves through the node rules to a NONE Result
     * and getState() returns State.NONE.
     */
    public static final TreeUiRule EMPTY = new TreeUiRule( false, Source.NONE, Source.NONE, Source.NONE, Source.NONE, Collections.emptyMap(), Source.NONE, Collections.emptyMap(), Source.NONE, Source.NONE, Source.NONE, false, false, false, false );

    public TreeUiRule( boolean item, Source explicitInclusion, Source implicitInclusion, Source exclusion, Source filterInclusion, Map<Source, Set<ItemFilter>> filterInclusionRules, Source filterExclusion, Map<Source, Set<ItemFilter>> filterExclusionRules, Source childInclusion, Source childExclusion, Source globalExclusion, boolean userIncluded, boolean userExcluded, boolean userFilterIncluded, boolean userFilterExcluded )
    {
        this.item = item;
        this.explicitInclusion = explicitInclusion;
        this.implicitInclusion = implicitInclusion;
        this.exclusion = exclusion;
        this.filterInclusion = filterInclusion;
        this.filterInclusionRules = filterInclusionRules;
        this.filterExclusion = filterExclusion;
        this.filterExclusionRules = filterExclusionRules;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
        this.globalExclusion = globalExclusion;
        this.userIncluded = userIncluded;
        this.userExcluded = userExcluded;
        this.userFilterIncluded = userFilterIncluded;
        this.userFilterExcluded = userFilterExcluded;
    }

    public boolean isUserIncluded()
    {
        return userIncluded;
    }

    public boolean isUserExcluded()
    {
        return userExcluded;
    }

    /**
     * True when a source ranked above USER decided the entry, or when a USER global exclusion
     * decided it. Filter states from a higher source count only for items; for a node they return
     * false without reaching the global check. E.g. an item excluded by SYSTEM gives true, while
     * an item excluded by USER through exclusion gives false, because globalExclusion then ranks
     * below USER.
     */
    public boolean isOverruled()
    {
        Result result = getResult();

        if ( result.getState() == CommonState.SOURCE && Source.USER.isLessThan( result.getSource() ) )
        {
            switch ( result.getSourceState() )
            {
                case INCLUDED_EXPLICIT:
                case INCLUDED_IMPLICIT:
                case INCLUDED_EXPLICIT_CHILD_EXCLUDED:
                case INCLUDED_IMPLICIT_CHILD_EXCLUDED:
                case EXCLUDED:
                case GLOBAL_EXCLUDED:
                    return true;
                case FILTER_INCLUDED:
                case FILTER_INCLUDED_CHILD_EXCLUDED:
                case FILTER_EXCLUDED:
                    return item;
            }
        }

        return isExcludedByUserGlobal();
    }

    /**
     * Matches only a Result whose winning Source is exactly the argument, not a higher one. For
     * nodes, an exclusion outranked by a child inclusion yields INCLUDED_IMPLICIT_CHILD_EXCLUDED
     * under the exclusion's own Source, which this reports as inclusion by that Source.
     */
    private boolean isIncludedBy( Source sourceArg )
    {
        Result result = getResult();
        if ( result.getState() == CommonState.SOURCE && sourceArg == result.getSource() )
        {
            switch ( result.getSourceState() )
            {
                case INCLUDED_EXPLICIT:
                case INCLUDED_IMPLICIT:
                case INCLUDED_EXPLICIT_CHILD_EXCLUDED:
                case INCLUDED_IMPLICIT_CHILD_EXCLUDED:
                    return true;
                case FILTER_INCLUDED:
                case FILTER_INCLUDED_CHILD_EXCLUDED:
                    return item;
            }
        }

        return false;
    }

    /**
     * Mirror of isIncludedBy: plain and global exclusions count for both kinds of entry, filter
     * exclusion only for items.
     */
    private boolean isExcludedBy( Source sourceArg )
    {
        Result result = getResult();
        if ( result.getState() == CommonState.SOURCE && sourceArg == result.getSource() )
        {
            switch ( result.getSourceState() )
            {
                case EXCLUDED:
                case GLOBAL_EXCLUDED:
                    return true;
                case FILTER_EXCLUDED:
                    return item;
            }
        }

        return false;
    }

    public boolean isIncludedByFeature()
    {
        return isIncludedBy( Source.FEATURE );
    }

    public boolean isExcludedByFeature()
    {
        return isExcludedBy( Source.FEATURE );
    }

    public boolean isExcludedBySystem()
    {
        return isExcludedBy( Source.SYSTEM );
    }

    public boolean isExcludedByProfile()
    {
        return isExcludedBy( Source.PROFILE );
    }

    public boolean isIncludedByProfile()
    {
        return isIncludedBy( Source.PROFILE );
    }

    /**
     * Ties go to globalExclusion in both rule sets, and the other exclusion kinds win only when
     * strictly above it, so this holds exactly when the Result is GLOBAL_EXCLUDED from USER.
     */
    public boolean isExcludedByUserGlobal()
    {
        return isExcludedBy( Source.USER ) && globalExclusion == Source.USER;
    }

    /**
     * CHILD_INCLUDED and NONE results both map to State.NONE; unlike the isIncludedBy/isExcludedBy
     * helpers, filter states count here for nodes too.
     */
    public State getState()
    {
        Result result = getResult();

        if ( result.getState() == CommonState.SOURCE )
        {
            switch ( result.getSourceState() )
            {
                case INCLUDED_EXPLICIT:
                case INCLUDED_IMPLICIT:
                case INCLUDED_EXPLICIT_CHILD_EXCLUDED:
                case INCLUDED_IMPLICIT_CHILD_EXCLUDED:
                case FILTER_INCLUDED:
                case FILTER_INCLUDED_CHILD_EXCLUDED:
                    return State.INCLUDED;
                case EXCLUDED:
                case GLOBAL_EXCLUDED:
                case FILTER_EXCLUDED:
                    return State.EXCLUDED;

            }
        }

        return State.NONE;
    }

    /**
     * Computes on the first call and reuses the Result afterwards; every rank it reads is a final
     * field, so the cached value matches the inputs.
     */
    public Result getResult()
    {
        if ( result == null )
        {
            result = item ? computeItemResult() : computeNodeResult();
        }

        return result;
    }

    // The highest source wins; on ties global exclusion beats exclusion, which beats filter exclusion, then inclusion
    private Result computeItemResult()
    {
        // With all five ranks NONE there is nothing to decide; explicitInclusion alone never
        // produces a result because it only qualifies a winning implicitInclusion.
        if ( Source.NONE.isEqualTo( globalExclusion, exclusion, filterExclusion, implicitInclusion, filterInclusion ) )
        {
            return RESULT_BUILDER.none();
        }

        // Each branch needs its rank strictly above the kinds tried before it and at least equal
        // to those after, so the winner is the first kind in this order that holds the highest
        // rank.
        if ( Source.NONE != globalExclusion && globalExclusion.isGreaterThanOrEqualTo( exclusion, filterExclusion, implicitInclusion, filterInclusion ) )
        {
            return RESULT_BUILDER.globalExcluded( globalExclusion );
        }

        if ( Source.NONE != exclusion && exclusion.isGreaterThan( globalExclusion ) && exclusion.isGreaterThanOrEqualTo( filterExclusion, implicitInclusion, filterInclusion ) )
        {
            return RESULT_BUILDER.excluded( exclusion );
        }

        if ( Source.NONE != filterExclusion && filterExclusion.isGreaterThan( globalExclusion, exclusion ) && filterExclusion.isGreaterThanOrEqualTo( implicitInclusion, filterInclusion ) )
        {
            return RESULT_BUILDER.filterExcluded( filterExclusion );
        }

        // E.g. globalExclusion USER and implicitInclusion PROFILE with the rest NONE: the global
        // branch fails because USER is below PROFILE, and this branch gives
        // explicitlyIncluded(PROFILE) if explicitInclusion is also PROFILE, otherwise
        // implicitlyIncluded(PROFILE).
        if ( Source.NONE != implicitInclusion && implicitInclusion.isGreaterThan( globalExclusion, exclusion, filterExclusion ) && implicitInclusion.isGreaterThanOrEqualTo( filterInclusion ) )
        {
            if ( implicitInclusion == explicitInclusion )
            {
                return RESULT_BUILDER.explicitlyIncluded( explicitInclusion );
            }
            else
            {
                return RESULT_BUILDER.implicitlyIncluded( implicitInclusion );
            }
        }

        // Reached only when filterInclusion is strictly above the other four ranks, so it is never
        // NONE here.
        return RESULT_BUILDER.filterIncluded( filterInclusion );
    }

    // Like computeItemResult, but also takes the inclusion and exclusion of children into account
    private Result computeNodeResult()
    {
        // Same empty test as for items, but a child inclusion alone still marks the node
        // CHILD_INCLUDED.
        if ( Source.NONE.isEqualTo( globalExclusion, exclusion, filterExclusion, implicitInclusion, filterInclusion ) )
        {
            if ( Source.NONE == childInclusion )
            {
                return RESULT_BUILDER.none();
            }
            else
            {
                return RESULT_BUILDER.childIncluded();
            }
        }

        if ( Source.NONE != globalExclusion && globalExclusion.isGreaterThanOrEqualTo( exclusion, filterExclusion, implicitInclusion, filterInclusion ) )
        {
            // A child included from a strictly higher source keeps the node included with excluded
            // children, under the exclusion's Source; e.g. globalExclusion USER with
            // childInclusion PROFILE gives implicitlyIncludedChildExcluded(USER).
            if ( globalExclusion.isGreaterThanOrEqualTo( childInclusion ) )
            {
                return RESULT_BUILDER.globalExcluded( globalExclusion );
            }
            else
            {
                return RESULT_BUILDER.implicitlyIncludedChildExcluded( globalExclusion );
            }
        }

        if ( Source.NONE != exclusion && exclusion.isGreaterThan( globalExclusion ) && exclusion.isGreaterThanOrEqualTo( filterExclusion, implicitInclusion, filterInclusion ) )
        {
            // Same child-inclusion override as for the global exclusion; an equal childInclusion
            // does not override.
            if ( exclusion.isGreaterThanOrEqualTo( childInclusion ) )
            {
                return RESULT_BUILDER.excluded( exclusion );
            }
            else
            {
                return RESULT_BUILDER.implicitlyIncludedChildExcluded( exclusion );
            }
        }

        // Unlike the item rules, inclusion is tried before filter exclusion here. It must be
        // strictly above childExclusion to stay free of excluded children, so an equal
        // childExclusion already yields a child-excluded variant.
        if ( Source.NONE != implicitInclusion && implicitInclusion.isGreaterThan( globalExclusion, exclusion, filterExclusion ) && implicitInclusion.isGreaterThanOrEqualTo( filterInclusion ) )
        {
            if ( implicitInclusion.isGreaterThan( childExclusion ) )
            {
                if ( implicitInclusion == explicitInclusion )
                {
                    return RESULT_BUILDER.explicitlyIncluded( explicitInclusion );
                }
                else
                {
                    return RESULT_BUILDER.implicitlyIncluded( implicitInclusion );
                }
            }
            else
            {
                if ( implicitInclusion == explicitInclusion )
                {
                    return RESULT_BUILDER.explicitlyIncludedChildExcluded( explicitInclusion );
                }
                else
                {
                    return RESULT_BUILDER.implicitlyIncludedChildExcluded( implicitInclusion );
                }
            }
        }

        // Here filterExclusion only needs to beat the two stronger exclusions. E.g.
        // filterExclusion SYSTEM and implicitInclusion USER with the rest NONE: the inclusion
        // branch fails because USER is below SYSTEM, and since an inclusion is present the node
        // becomes filterIncludedChildExcluded(SYSTEM).
        if ( Source.NONE != filterExclusion && filterExclusion.isGreaterThan( globalExclusion, exclusion ) )
        {
            if ( Source.NONE.isEqualTo( implicitInclusion, filterInclusion, childInclusion ) )
            {
                return RESULT_BUILDER.filterExcluded( filterExclusion );
            }
            else
            {
                return RESULT_BUILDER.filterIncludedChildExcluded( filterExclusion );
            }
        }

        // A filter inclusion stays plain only when no exclusion of any kind, including a child
        // exclusion, is set.
        if ( Source.NONE != filterInclusion && filterInclusion.isGreaterThan( implicitInclusion ) )
        {
            if ( Source.NONE.isEqualTo( globalExclusion, exclusion, filterExclusion, childExclusion ) )
            {
                return RESULT_BUILDER.filterIncluded( filterInclusion );
            }
            else
            {
                return RESULT_BUILDER.filterIncludedChildExcluded( filterInclusion );
            }
        }

        return RESULT_BUILDER.none();
    }

    /**
     * Covers the four user flags and the eight Source fields; item, both rule maps and the cached
     * result take no part.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        TreeUiRule that = (TreeUiRule) o;

        if ( userIncluded != that.userIncluded )
        {
            return false;
        }
        if ( userExcluded != that.userExcluded )
        {
            return false;
        }
        if ( userFilterIncluded != that.userFilterIncluded )
        {
            return false;
        }
        if ( userFilterExcluded != that.userFilterExcluded )
        {
            return false;
        }
        if ( explicitInclusion != that.explicitInclusion )
        {
            return false;
        }
        if ( implicitInclusion != that.implicitInclusion )
        {
            return false;
        }
        if ( exclusion != that.exclusion )
        {
            return false;
        }
        // equals on an enum constant behaves like the == used for the other Source fields, since
        // each constant is a single instance.
        if ( !filterInclusion.equals( that.filterInclusion ) )
        {
            return false;
        }
        if ( !filterExclusion.equals( that.filterExclusion ) )
        {
            return false;
        }
        if ( childInclusion != that.childInclusion )
        {
            return false;
        }
        if ( childExclusion != that.childExclusion )
        {
            return false;
        }
        return globalExclusion == that.globalExclusion;
    }

    @Override
    public int hashCode()
    {
        // Mixes exactly the fields equals compares, using the usual multiplier of 31, so the two
        // methods must change together to keep equal rules hashing alike.
        int result = explicitInclusion.hashCode();
        result = 31 * result + implicitInclusion.hashCode();
        result = 31 * result + exclusion.hashCode();
        result = 31 * result + filterInclusion.hashCode();
        result = 31 * result + filterExclusion.hashCode();
        result = 31 * result + childInclusion.hashCode();
        result = 31 * result + childExclusion.hashCode();
        result = 31 * result + globalExclusion.hashCode();
        result = 31 * result + ( userIncluded ? 1 : 0 );
        result = 31 * result + ( userExcluded ? 1 : 0 );
        result = 31 * result + ( userFilterIncluded ? 1 : 0 );
        result = 31 * result + ( userFilterExcluded ? 1 : 0 );
        return result;
    }
}
