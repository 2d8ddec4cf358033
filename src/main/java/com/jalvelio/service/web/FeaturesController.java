/*
 * Gathers the model of every backup feature into one FeaturesModel and says whether any supported
 * feature has a selection. Each feature comes from an ObjectProvider, is looked up, tested with
 * isSupported, then read. The two container overloads wrap that sequence, so a failure lands in a
 * per-request error list instead of ending the request. getFeatures creates that list, passes it
 * to every container call, then hands it to the model as its global errors.
 */
package com.jalvelio.service.web;

import com.jalvelio.capita.services.CapitaFeatureService;
import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.exchange.ExchangeFeature;
import com.jalvelio.service.filters.FilterFeatureService;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.generic.GenericVssFeature;
import com.jalvelio.service.hyperv.HyperVFeature;
import com.jalvelio.service.local.LocalFeatureService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.sql.SqlFeature;
import com.jalvelio.service.systemstate.SystemStateFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The features' models in one answer. Each feature is asked on its own: one that is not supported
 * here, whose bean cannot be built, or whose model cannot be read leaves its container empty
 * (logged, and named in the global errors) rather than failing the others.
 */
@RestController
public class FeaturesController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeaturesController.class);

    private final ConfigSettingStore settingStore;
    /**
     * Providers rather than beans, so the controller is created even when a feature's bean is
     * absent, and each feature is only resolved when a request asks for it.
     */
    private final ObjectProvider<FilterFeatureService> filterFeature;
    private final ObjectProvider<LocalFeatureService> localFeature;
    private final ObjectProvider<NetworkFeatureService> networkFeature;
    private final ObjectProvider<FsrFeature> fsrFeatures;
    private final ObjectProvider<GenericVssFeature> vssFeature;
    private final ObjectProvider<SystemStateFeature> systemStateFeature;
    private final ObjectProvider<ExchangeFeature> exchangeFeature;
    private final ObjectProvider<HyperVFeature> hyperVFeature;
    private final ObjectProvider<SqlFeature> sqlFeature;
    private final ObjectProvider<CapitaFeatureService> capitaFeature;
    private final ObjectProvider<LocalCopyFeatureService> localCopyFeature;

    @Autowired
    public FeaturesController(ConfigSettingStore settingStore, ObjectProvider<FilterFeatureService> filterFeature,
            ObjectProvider<LocalFeatureService> localFeature, ObjectProvider<NetworkFeatureService> networkFeature,
            ObjectProvider<FsrFeature> fsrFeatures, ObjectProvider<GenericVssFeature> vssFeature,
            ObjectProvider<SystemStateFeature> systemStateFeature, ObjectProvider<ExchangeFeature> exchangeFeature,
            ObjectProvider<HyperVFeature> hyperVFeature, ObjectProvider<SqlFeature> sqlFeature,
            ObjectProvider<CapitaFeatureService> capitaFeature, ObjectProvider<LocalCopyFeatureService> localCopyFeature) {
        this.settingStore = settingStore;
        this.filterFeature = filterFeature;
        this.localFeature = localFeature;
        this.networkFeature = networkFeature;
        this.fsrFeatures = fsrFeatures;
        this.vssFeature = vssFeature;
        this.systemStateFeature = systemStateFeature;
        this.exchangeFeature = exchangeFeature;
        this.hyperVFeature = hyperVFeature;
        this.sqlFeature = sqlFeature;
        this.capitaFeature = capitaFeature;
        this.localCopyFeature = localCopyFeature;
    }

    /**
     * @param beta accepted as the UI sends it; no feature of this client is in beta, so every
     *     supported feature is answered either way
     */
    @GetMapping("features")
    public FeaturesModel getFeatures(@RequestParam(name = "beta", defaultValue = "false") boolean beta) {
        // Filled by container in the order of the builder chain; for example an exception while
        // reading sql adds "sql: " followed by its message, which is the text "null" when the
        // exception carries none.
        List<String> errors = new ArrayList<>();
        // The fsr entry uses the Supplier overload because several FsrFeature beans may exist and
        // the first supported one in order is taken. The capita entry maps an absent module list
        // to null, which Optional.map turns into an empty Optional, so that container gets no
        // model. Only exceptions thrown inside container's try reach the error list.
        return FeaturesModel.builder()
                .filters(container("filters", errors, filterFeature, FilterFeatureService::isSupported,
                        FilterFeatureService::getFiltersModel))
                .local(container("local", errors, localFeature, LocalFeatureService::isSupported,
                        feature -> feature.getTransferModel(false)))
                .network(container("network", errors, networkFeature, NetworkFeatureService::isSupported,
                        feature -> feature.getTransferModel(false)))
                .fsr(container("fsr", errors, () -> fsrFeatures.orderedStream().filter(FsrFeature::isSupported).findFirst(),
                        feature -> feature.createTransferModel(feature.getModel(settingStore))))
                .vss(container("vss", errors, vssFeature, GenericVssFeature::isSupported,
                        GenericVssFeature::getTransferModel))
                .systemState(container("systemState", errors, systemStateFeature, SystemStateFeature::isSupported,
                        feature -> feature.createTransferModel(feature.updateModel())))
                .exchange(container("exchange", errors, exchangeFeature, ExchangeFeature::isSupported,
                        ExchangeFeature::getTransferModel))
                .hyperv(container("hyperv", errors, hyperVFeature, HyperVFeature::isSupported,
                        HyperVFeature::getTransferModel))
                .sql(container("sql", errors, sqlFeature, SqlFeature::isSupported, SqlFeature::getTransferModel))
                .capita(container("capita", errors, capitaFeature, CapitaFeatureService::isSupported,
                        feature -> feature.getTransferModules().orElse(null)))
                .localCopy(container("localCopy", errors, localCopyFeature, LocalCopyFeatureService::isSupported,
                        LocalCopyFeatureService::getModel))
                .globalErrors(errors)
                .build();
    }

    /**
     * @return true when no supported feature has anything selected
     */
    @GetMapping("features/empty")
    public boolean isEmpty() {
        // The checks are joined with &&, so the first feature that has a selection ends the
        // request and the later ones are neither resolved nor asked. Only these six features are
        // consulted, and an exception from isSupported or isEmpty is not caught here.
        return isEmpty(localFeature, LocalFeatureService::isSupported, f -> f.isEmpty(settingStore))
                && isEmpty(networkFeature, NetworkFeatureService::isSupported, f -> f.isEmpty(settingStore))
                && isEmpty(systemStateFeature, SystemStateFeature::isSupported, f -> f.isEmpty(settingStore))
                && isEmpty(exchangeFeature, ExchangeFeature::isSupported, f -> f.isEmpty(settingStore))
                && isEmpty(hyperVFeature, HyperVFeature::isSupported, f -> f.isEmpty(settingStore))
                && isEmpty(sqlFeature, SqlFeature::isSupported, f -> f.isEmpty(settingStore));
    }

    /**
     * A feature that is missing or not supported here selects nothing.
     */
    private static <F> boolean isEmpty(ObjectProvider<F> provider, Predicate<F> supported, Predicate<F> empty) {
        // Example: when the provider has no bean, lookup yields empty and orElse gives true; when
        // the bean exists but isSupported is false, filter empties it the same way; only a
        // supported feature's own isEmpty can answer false.
        return lookup(provider).filter(supported).map(empty::test).orElse(true);
    }

    private static <F> Optional<F> lookup(ObjectProvider<F> provider) {
        try {
            // getIfAvailable answers null when no bean is defined, and ofNullable turns that into
            // empty. A bean whose creation throws is caught below, logged at warn with the
            // provider, and also becomes empty, so callers see the same result as a missing bean
            // and no global error is added.
            return Optional.ofNullable(provider.getIfAvailable());
        } catch (RuntimeException e) {
            LOGGER.warn("feature service {} is not available", provider, e);
            return Optional.empty();
        }
    }

    /**
     * Overload for a single-bean feature: the lookup and the isSupported test run inside the
     * supplier, so they are evaluated within the other overload's try block and an exception from
     * isSupported is reported as an error of this feature.
     */
    private static <F, T> ModelContainer.Builder<T> container(String name, List<String> errors,
            ObjectProvider<F> provider, Predicate<F> supported, Function<F, T> model) {
        return container(name, errors, () -> lookup(provider).filter(supported), model);
    }

    private static <F, T> ModelContainer.Builder<T> container(String name, List<String> errors,
            Supplier<Optional<F>> feature, Function<F, T> model) {
        // Returned unbuilt, and returned even on failure, so every feature still gets a container,
        // empty when nothing was read.
        ModelContainer.Builder<T> builder = ModelContainer.builder();
        try {
            // A missing or unsupported feature or a null model leaves the builder without a model
            // and adds no error.
            feature.get().map(model).ifPresent(builder::model);
        } catch (RuntimeException e) {
            LOGGER.error("could not read the model of feature {}", name, e);
            errors.add(name + ": " + e.getMessage());
        }
        return builder;
    }
}
