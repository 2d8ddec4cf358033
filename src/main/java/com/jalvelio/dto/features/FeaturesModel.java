/*
 * Immutable aggregate that Jackson reads from and writes to JSON, holding a collection of global
 * error strings plus twelve typed ModelContainer slots, one per feature area. Its annotated
 * constructor is the single construction path: it replaces every null or missing input with an
 * empty list or a new ModelContainer, so none of the final fields and none of the getters can
 * yield null. The nested Builder reaches that same constructor through build(), so code-built and
 * JSON-read instances follow the same defaulting. equals, hashCode and toString all cover the same
 * thirteen fields.
 */
package com.jalvelio.dto.features;

import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.dto.orarman.OracleRmanModel;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * NON_EMPTY keeps the defaulted empty globalErrors list out of written JSON; on reading, the
 * missing key arrives as null and the constructor restores the empty list, so a round trip gives
 * an equal object for that field.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FeaturesModel {
    private final Collection<String> globalErrors;
    private final ModelContainer<FiltersModel> filtersModel;
    private final ModelContainer<LocalTransferModel> localModel;
    private final ModelContainer<NetworkTransferModel> networkModel;
    private final ModelContainer<FsrTransferModel> fsrModel;
    private final ModelContainer<GenericVssTransferModel> vssModel;
    private final ModelContainer<SystemStateTransferModel> systemStateModel;
    private final ModelContainer<ExchangeTransferModel> exchangeModel;
    /**
     * The getter is named getHyperVModel, which on its own would imply the JSON name
     * "hyperVModel"; this annotation fixes the field's name to "hypervModel", the same key the
     * constructor parameter reads.
     */
    @JsonProperty("hypervModel")
    private final ModelContainer<HyperVTransferModel> hypervModel;
    private final ModelContainer<SqlTransferModel> sqlModel;
    private final ModelContainer<CapitaModel> capitaModel;
    private final ModelContainer<OracleRmanModel> oracleRmanModel;
    private final ModelContainer<LocalCopyModel> localCopyModel;

    /**
     * Jackson calls this constructor for deserialization, passing null for any key absent from the
     * input as well as for an explicit JSON null, which is why every parameter is defaulted below.
     */
    @JsonCreator
    public FeaturesModel(
            @JsonProperty("globalErrors") Collection<String> globalErrors,
            @JsonProperty("filtersModel") ModelContainer<FiltersModel> filtersModel,
            @JsonProperty("localModel") ModelContainer<LocalTransferModel> localModel,
            @JsonProperty("networkModel") ModelContainer<NetworkTransferModel> networkModel,
            @JsonProperty("fsrModel") ModelContainer<FsrTransferModel> fsrModel,
            @JsonProperty("vssModel") ModelContainer<GenericVssTransferModel> vssModel,
            @JsonProperty("systemStateModel") ModelContainer<SystemStateTransferModel> systemStateModel,
            @JsonProperty("exchangeModel") ModelContainer<ExchangeTransferModel> exchangeModel,
            @JsonProperty("hypervModel") ModelContainer<HyperVTransferModel> hypervModel,
            @JsonProperty("sqlModel") ModelContainer<SqlTransferModel> sqlModel,
            @JsonProperty("capitaModel") ModelContainer<CapitaModel> capitaModel,
            @JsonProperty("localCopyModel") ModelContainer<LocalCopyModel> localCopyModel,
            @JsonProperty("oracleRmanModel") ModelContainer<OracleRmanModel> oracleRmanModel) {
        // The caller's collection is kept by reference, not copied, while the default is the
        // immutable shared Collections.emptyList().
        this.globalErrors = (globalErrors == null) ? Collections.emptyList() : globalErrors;
        // Each absent slot gets its own new ModelContainer, so two FeaturesModel instances never
        // share a defaulted container.
        this.filtersModel = (filtersModel == null) ? new ModelContainer<>() : filtersModel;
        this.localModel = (localModel == null) ? new ModelContainer<>() : localModel;
        this.networkModel = (networkModel == null) ? new ModelContainer<>() : networkModel;
        this.fsrModel = (fsrModel == null) ? new ModelContainer<>() : fsrModel;
        this.vssModel =  (vssModel == null) ? new ModelContainer<>() : vssModel;
        this.systemStateModel =  (systemStateModel == null) ? new ModelContainer<>() : systemStateModel;
        this.exchangeModel =  (exchangeModel == null) ? new ModelContainer<>() : exchangeModel;
        this.hypervModel =  (hypervModel == null) ? new ModelContainer<>() : hypervModel;
        this.sqlModel =  (sqlModel == null) ? new ModelContainer<>() : sqlModel;
        this.capitaModel =  (capitaModel == null) ? new ModelContainer<>() : capitaModel;
        // The constructor takes localCopyModel before oracleRmanModel, while the fields, toString,
        // equals and hashCode list them the other way round; callers must follow the parameter
        // order.
        this.localCopyModel =  (localCopyModel == null) ? new ModelContainer<>() : localCopyModel;
        this.oracleRmanModel =  (oracleRmanModel == null) ? new ModelContainer<>() : oracleRmanModel;
    }

    /**
     * Never null, because the constructor replaced a null argument with an empty list.
     */
    public Collection<String> getGlobalErrors() {
        return globalErrors;
    }

    public ModelContainer<FiltersModel> getFiltersModel() {
        return filtersModel;
    }

    public ModelContainer<LocalTransferModel> getLocalModel() {
        return localModel;
    }

    public ModelContainer<NetworkTransferModel> getNetworkModel() {
        return networkModel;
    }

    public ModelContainer<FsrTransferModel> getFsrModel() {
        return fsrModel;
    }

    public ModelContainer<GenericVssTransferModel> getVssModel() {
        return vssModel;
    }

    public ModelContainer<SystemStateTransferModel> getSystemStateModel() {
        return systemStateModel;
    }

    public ModelContainer<ExchangeTransferModel> getExchangeModel() {
        return exchangeModel;
    }

    /**
     * Capital V here but lowercase v in the field, constructor parameter and JSON key.
     */
    public ModelContainer<HyperVTransferModel> getHyperVModel() {
        return hypervModel;
    }

    public ModelContainer<SqlTransferModel> getSqlModel() {
        return sqlModel;
    }

    public ModelContainer<CapitaModel> getCapitaModel() {
        return capitaModel;
    }

    public ModelContainer<LocalCopyModel> getLocalCopyModel() {
        return localCopyModel;
    }

    public ModelContainer<OracleRmanModel> getOracleRmanModel() {
        return oracleRmanModel;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, so oracleRmanModel appears before localCopyModel.
        return "FeaturesModel{" +
                "globalErrors=" + globalErrors +
                ", filtersModel=" + filtersModel +
                ", localModel=" + localModel +
                ", networkModel=" + networkModel +
                ", fsrModel=" + fsrModel +
                ", vssModel=" + vssModel +
                ", systemStateModel=" + systemStateModel +
                ", exchangeModel=" + exchangeModel +
                ", hypervModel=" + hypervModel +
                ", sqlModel=" + sqlModel +
                ", capitaModel=" + capitaModel +
                ", oracleRmanModel=" + oracleRmanModel +
                ", localCopyModel=" + localCopyModel +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain FeaturesModel.
        if (o == null || getClass() != o.getClass()) return false;
        FeaturesModel that = (FeaturesModel) o;
        // After construction no field is null, so each check reduces to that field's own equals;
        // for example one model built with null globalErrors and another with an empty ArrayList
        // compare equal, since Collections.emptyList() equals any empty List.
        return Objects.equals(globalErrors, that.globalErrors) &&
                Objects.equals(filtersModel, that.filtersModel) &&
                Objects.equals(localModel, that.localModel) &&
                Objects.equals(networkModel, that.networkModel) &&
                Objects.equals(fsrModel, that.fsrModel) &&
                Objects.equals(vssModel, that.vssModel) &&
                Objects.equals(systemStateModel, that.systemStateModel) &&
                Objects.equals(exchangeModel, that.exchangeModel) &&
                Objects.equals(hypervModel, that.hypervModel) &&
                Objects.equals(sqlModel, that.sqlModel) &&
                Objects.equals(capitaModel, that.capitaModel) &&
                Objects.equals(oracleRmanModel, that.oracleRmanModel) &&
                Objects.equals(localCopyModel, that.localCopyModel);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, keeping equal objects on equal hash codes.
        return Objects.hash(globalErrors, filtersModel, localModel, networkModel, fsrModel, vssModel, systemStateModel,
                exchangeModel, hypervModel, sqlModel, capitaModel, oracleRmanModel, localCopyModel);
    }

    /**
     * The only way to obtain a Builder, since its constructor is private.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable, unsynchronized accumulator whose fields start as null; any slot never set is turned
     * into an empty default by the FeaturesModel constructor at build time.
     */
    public static class Builder {
        private Collection<String> globalErrors;
        private ModelContainer<FiltersModel> filtersModel;
        private ModelContainer<LocalTransferModel> localModel;
        private ModelContainer<NetworkTransferModel> networkModel;
        private ModelContainer<FsrTransferModel> fsrModel;
        private ModelContainer<GenericVssTransferModel> vssModel;
        private ModelContainer<SystemStateTransferModel> systemStateModel;
        private ModelContainer<ExchangeTransferModel> exchangeModel;
        private ModelContainer<HyperVTransferModel> hypervModel;
        private ModelContainer<SqlTransferModel> sqlModel;
        private ModelContainer<CapitaModel> capitaModel;
        private ModelContainer<LocalCopyModel> localCopyModel;
        private ModelContainer<OracleRmanModel> oracleRmanModel;

        private Builder() {}

        /**
         * Stores the reference directly; a later call replaces the earlier value.
         */
        public Builder globalErrors(Collection<String> globalErrors) {
            this.globalErrors = globalErrors;
            return this;
        }

        /**
         * The container builder is built here, at setter time, not in build(); passing null throws
         * NullPointerException on this call, and calling the setter again overwrites the earlier
         * result.
         */
        public Builder filters(ModelContainer.Builder<FiltersModel> filtersModel) {
            this.filtersModel = filtersModel.build();
            return this;
        }

        /**
         * Same pattern as filters: built immediately, last call wins.
         */
        public Builder local(ModelContainer.Builder<LocalTransferModel> localModel) {
            this.localModel = localModel.build();
            return this;
        }

        public Builder network(ModelContainer.Builder<NetworkTransferModel> networkModel) {
            this.networkModel = networkModel.build();
            return this;
        }

        public Builder fsr(ModelContainer.Builder<FsrTransferModel> fsrModel) {
            this.fsrModel = fsrModel.build();
            return this;
        }

        public Builder vss(ModelContainer.Builder<GenericVssTransferModel> vssModel) {
            this.vssModel = vssModel.build();
            return this;
        }

        public Builder systemState(ModelContainer.Builder<SystemStateTransferModel> systemStateModel) {
            this.systemStateModel = systemStateModel.build();
            return this;
        }

        public Builder exchange(ModelContainer.Builder<ExchangeTransferModel> exchangeModel) {
            this.exchangeModel = exchangeModel.build();
            return this;
        }

        /**
         * Method name is hyperv while the getter on FeaturesModel is getHyperVModel.
         */
        public Builder hyperv(ModelContainer.Builder<HyperVTransferModel> hypervModel) {
            this.hypervModel = hypervModel.build();
            return this;
        }

        public Builder sql(ModelContainer.Builder<SqlTransferModel> sqlModel) {
            this.sqlModel = sqlModel.build();
            return this;
        }

        public Builder capita(ModelContainer.Builder<CapitaModel> capitaModel) {
            this.capitaModel = capitaModel.build();
            return this;
        }

        public Builder localCopy(ModelContainer.Builder<LocalCopyModel> localCopyModel) {
            this.localCopyModel = localCopyModel.build();
            return this;
        }

        /**
         * Like every container setter, this one converts its builder on the spot, so build() only
         * has ready containers to pass on.
         */
        public Builder oracleRman(ModelContainer.Builder<OracleRmanModel> oracleRmanModel) {
            this.oracleRmanModel = oracleRmanModel.build();
            return this;
        }

        /**
         * Can be called more than once; each call makes a new FeaturesModel, but all of them share
         * the same globalErrors reference and the containers already built by the setters.
         */
        public FeaturesModel build() {
            // Arguments follow the constructor's parameter order, with localCopyModel before
            // oracleRmanModel; since every slot has a distinct generic type, a swapped pair of
            // containers fails to compile, though globalErrors is the only Collection argument.
            return new FeaturesModel(
                    globalErrors,
                    filtersModel,
                    localModel,
                    networkModel,
                    fsrModel,
                    vssModel,
                    systemStateModel,
                    exchangeModel,
                    hypervModel,
                    sqlModel,
                    capitaModel,
                    localCopyModel,
                    oracleRmanModel);
        }
    }
}
