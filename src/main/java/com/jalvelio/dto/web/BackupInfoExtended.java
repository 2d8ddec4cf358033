/*
 * Groups one optional transfer model for each of eight backup sources (local, network, VSS, FSR,
 * SQL, Exchange, Hyper-V and system state) into a single value object with getters, setters,
 * equals and hashCode. The no-argument constructor passes eight empty Optionals to the full
 * constructor, which stores whatever it is given. Null handling differs per slot: the FSR and SQL
 * getters replace a null field with Optional.empty() on read, and the FSR, SQL, Exchange and
 * Hyper-V setters do so on write. The local, network, VSS and system state slots keep a null as
 * given. equals and hashCode read the raw fields.
 */
package com.jalvelio.dto.web;

import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;

import java.util.Objects;
import java.util.Optional;

public class BackupInfoExtended {
    private Optional<LocalTransferModel>     local;
    private Optional<NetworkTransferModel>   network;
    private Optional<GenericVssTransferModel>       vss;
    private Optional<FsrTransferModel>       fsr;
    private Optional<SqlTransferModel>       sql;
    private Optional<ExchangeTransferModel>  exchange;
    private Optional<HyperVTransferModel>    hyperv;
    private Optional<SystemStateTransferModel> systemState;

    /**
     * Every slot starts as an empty Optional, so a default instance returns no null from any
     * getter.
     */
    public BackupInfoExtended() {
        this(
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );
    }

    /**
     * Assigns each argument unchanged, so a null passed here stays in that slot. For FSR and SQL
     * the getter later swaps it for an empty Optional; for the other slots the getter returns the
     * null.
     */
    public BackupInfoExtended(
        Optional<LocalTransferModel> TLocal,
        Optional<NetworkTransferModel> TNetwork,
        Optional<GenericVssTransferModel> TVss,
        Optional<FsrTransferModel> TFsr,
        Optional<SqlTransferModel> TSql,
        Optional<ExchangeTransferModel> TExchange,
        Optional<HyperVTransferModel> THyperv,
        Optional<SystemStateTransferModel> TSystemState
    ) {
        local       = TLocal;
        network     = TNetwork;
        vss         = TVss;
        fsr         = TFsr;
        sql         = TSql;
        exchange    = TExchange;
        hyperv      = THyperv;
        systemState = TSystemState;
    }

    public Optional<LocalTransferModel> getLocal() {
        return local;
    }

    public void setLocal(Optional<LocalTransferModel> local) {
        this.local = local;
    }

    public Optional<NetworkTransferModel> getNetwork() {
        return network;
    }

    public void setNetwork(Optional<NetworkTransferModel> network) {
        this.network = network;
    }

    public Optional<GenericVssTransferModel> getVss() {
        return vss;
    }

    public void setVss(Optional<GenericVssTransferModel> vss) {
        this.vss = vss;
    }

    public Optional<FsrTransferModel> getFsr() {
        // Repairing the field here changes state during a read. An instance built with a null FSR
        // is unequal to one built with Optional.empty() until getFsr is called on it, after which
        // the two compare equal.
        if (fsr == null) {
            fsr = Optional.empty();
        }
        return fsr;
    }

    public void setFsr(Optional<FsrTransferModel> fsr) {
        this.fsr = fsr == null ? Optional.empty() : fsr;
    }

    public Optional<SqlTransferModel> getSql() {
        // Same lazy replacement as getFsr, with the same effect on equals and hashCode.
        if (sql == null) {
            sql = Optional.empty();
        }
        return sql;
    }

    public void setSql(Optional<SqlTransferModel> sql) {
        this.sql = sql == null ? Optional.empty() : sql;
    }

    public Optional<ExchangeTransferModel> getExchange() {
        return exchange;
    }

    public void setExchange(Optional<ExchangeTransferModel> exchange) {
        this.exchange = exchange == null ? Optional.empty() : exchange;
    }

    public Optional<HyperVTransferModel> getHyperV() {
        return hyperv;
    }

    /**
     * Stores the argument in hyperv, mapping null to an empty Optional.
     */
    public void setHyperV(Optional<HyperVTransferModel> exchange) {
        this.hyperv = exchange == null ? Optional.empty() : exchange;
    }

    public Optional<SystemStateTransferModel> getSystemState() {
        return systemState;
    }

    public void setSystemState(Optional<SystemStateTransferModel> systemState) {
        // Unlike the FSR, SQL, Exchange and Hyper-V setters, this one stores a null argument as
        // null.
        this.systemState = systemState;
    }

    /**
     * Compares the fields directly rather than through the getters, so a null field and an empty
     * Optional count as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupInfoExtended that = (BackupInfoExtended) o;
        return Objects.equals(local, that.local)
            && Objects.equals(network, that.network)
            && Objects.equals(vss, that.vss)
            && Objects.equals(fsr, that.fsr)
            && Objects.equals(sql, that.sql)
            && Objects.equals(exchange, that.exchange)
            && Objects.equals(hyperv, that.hyperv)
            && Objects.equals(systemState, that.systemState);
    }

    /**
     * Uses the same fields as equals, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            local,
            network,
            vss,
            fsr,
            sql,
            exchange,
            hyperv,
            systemState
        );
    }
}
