/*
 * Turns the observed vinyl list into a StatsUiState and runs a Discogs price check over owned or
 * wished records. Each list emission from the repository is kept in latestList and passed through
 * computeStats. refreshPrices walks its targets, writes prices back through the repository and
 * reports progress through update(), which reruns computeStats so the progress fields and the
 * statistics stay consistent. The first non-empty list can start one automatic refresh, gated by a
 * setting and a 30-minute age check.
 */
package com.solvavex.collection.ui.screens.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.remote.discogs.DiscogsMarketStats
import com.solvavex.collection.remote.discogs.DiscogsRepository
import com.solvavex.collection.ui.festive.FestiveLogic
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Builds a two-decimal price with the French decimal comma, e.g. (12.5, "usd") gives "12,50 $".
 */
fun formatPrice(value: Double, currency: String?): String {
    // A code or its symbol maps to the symbol. An unknown code is shown uppercased, and a null
    // currency falls back to "€".
    val sym = when (currency?.uppercase()) {
        "EUR", "€" -> "€"
        "USD", "$" -> "$"
        "GBP", "£" -> "£"
        else       -> currency?.uppercase() ?: "€"
    }
    return "%.2f %s".format(Locale.FRANCE, value, sym)
}

class StatsViewModel(
    private val repository: CollectionRepository,
    private val discogsRepository: DiscogsRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Written both by the list collector and by refreshPrices through update(), so the refresh
     * fields must be carried along on every recomputation.
     */
    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    // Onglet sélectionné
    private val _selectedTab = MutableStateFlow(0)
    /**
     * Holds the raw index only; nothing here checks it against a tab count.
     */
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    fun selectTab(index: Int) { _selectedTab.value = index }

    // Dernière liste connue : permet à update() de recalculer les statistiques
    // sans attendre la collecte du Flow.
    @Volatile
    private var latestList: List<Vinyl> = emptyList()
    /**
     * Set before the settings check, so a first non-empty list that arrives while auto-refresh is
     * off uses up the single attempt for this instance.
     */
    private var autoRefreshed = false

    // L'auto-rafraîchissement est déclenché dès qu'une liste non vide est reçue,
    // une seule fois par instance du VM.
    private fun maybeAutoRefresh() {
        if (autoRefreshed) return
        autoRefreshed = true

        // Ne rien faire au démarrage si l'auto-actualisation est désactivée
        if (!settingsRepository.autoRefreshPrices.value) return

        // The threshold is 30 × 60 × 1000 = 1,800,000 ms. A missing lastChecked counts as 0, so a
        // collection that was never checked always refreshes.
        val now = System.currentTimeMillis()
        val lastChecked = _state.value.lastChecked ?: 0L
        if (now - lastChecked > 30 * 60 * 1000L) {
            refreshPrices()
        }
    }

    /**
     * Pure apart from the badge call: the same list and refresh fields always give the same state.
     * Owned and wished records are filtered separately, but the genre and artist rankings count
     * every record whatever its status.
     */
    private fun computeStats(list: List<Vinyl>, current: StatsUiState): StatsUiState {
        val owned = list.filter { it.status == "POSSEDE" }
        val wishlist = list.filter { it.status == "SOUHAITE" }

        // Null or blank owners are pooled under one label. Ties keep first-seen order because the
        // sort is stable.
        val byOwner = owned
            .groupBy { it.owner?.takeIf { o -> o.isNotBlank() } ?: "Non attribué" }
            .map { (o, l) -> CountItem(o, l.size) }
            .sortedByDescending { it.count }

        // A genre string is split on "," and "/" and each piece is trimmed, so "Rock / Pop, Jazz"
        // counts once each for Rock, Pop and Jazz. Only the 15 most frequent genres are kept.
        val byGenre = list
            .flatMap { it.genre?.split(",", "/")?.map { g -> g.trim() }.orEmpty() }
            .filter { it.isNotBlank() }
            .groupingBy { it }.eachCount()
            .map { (k, v) -> CountItem(k, v) }
            .sortedByDescending { it.count }
            .take(15)

        // A blank artist is grouped under "Inconnu", and only the 20 largest artists are kept.
        val byArtist = list
            .groupBy { it.artist.ifBlank { "Inconnu" } }
            .map { (a, l) -> CountItem(a, l.size) }
            .sortedByDescending { it.count }
            .take(20)

        // Only owned records with a market price are counted in the value. The rest make up
        // resaleUnknown, so with 10 owned and 7 priced, resaleUnknown is 3.
        val valued = owned.filter { it.marketPrice != null }
        // The non-null assertion holds because valued was filtered on marketPrice != null.
        val totalValue = valued.sumOf { it.marketPrice!! }
        val resaleByOwner = valued
            .groupBy { it.owner?.takeIf { o -> o.isNotBlank() } ?: "Non attribué" }
            .map { (o, l) -> ResaleItem(o, l.sumOf { it.marketPrice!! }, l.size) }
            .sortedByDescending { it.value }

        // Sort order: records at or below their alert price come first, then records that have an
        // alert, then the rest, each group by lowercase title. For example, price 18 with alert 20
        // comes before price 25 with alert 20, which comes before a record with no alert.
        val priceItems = wishlist.map {
            PriceItem(
                it.id, it.artist, it.title, it.marketPrice, it.marketMedian,
                it.marketCurrency, it.previousMarketPrice, it.alertPrice,
                it.alertPriceNM, it.alertPriceVGplus, it.alertPriceM, it.priceCheckedAt
            )
        }.sortedWith(
            compareByDescending<PriceItem> {
                // Rouge en tête : prix actuel ≤ prix d'alerte
                it.alertPrice != null && it.marketPrice != null && it.marketPrice <= it.alertPrice
            }
            .thenByDescending { it.alertPrice != null }
            .thenBy { it.title.lowercase() }
        )

        // Same predicate as the first sort key, so this equals the size of the leading group in
        // alertItems.
        val alertCount = priceItems.count {
            it.alertPrice != null && it.marketPrice != null && it.marketPrice <= it.alertPrice
        }
        // Counts a drop only when both the current and the previous price exist and the current
        // one is strictly lower.
        val belowCount = priceItems.count {
            it.previousMarketPrice != null && it.marketPrice != null && it.marketPrice < it.previousMarketPrice
        }

        val resaleDetails = owned.map {
            ResaleDetailItem(
                id = it.id, artist = it.artist, title = it.title, year = it.year,
                coverUrl = it.coverUrl, owner = it.owner,
                marketPrice = it.marketPrice, marketMedian = null,
                marketCurrency = it.marketCurrency
            )
        }

        // A missing check time counts as 0. The result stays null for an empty list or when no
        // record was ever checked.
        val lastChecked = list.maxOfOrNull { it.priceCheckedAt ?: 0L }
            .takeIf { it != null && it > 0L }

        return StatsUiState(
            total = list.size,
            possedes = owned.size,
            souhaites = wishlist.size,
            disponibles = list.count { it.status == "DISPONIBLE" },
            parUtilisateur = byOwner,
            parGenre = byGenre,
            parArtiste = byArtist,
            resaleTotal = totalValue,
            resaleValued = valued.size,
            resaleUnknown = owned.size - valued.size,
            resaleByOwner = resaleByOwner,
            resaleDetails = resaleDetails,
            alertItems = priceItems,
            positiveAlertCount = alertCount,
            priceDropCount = belowCount,
            lastChecked = lastChecked,
            refreshing = current.refreshing,
            refreshProgress = current.refreshProgress,
            refreshTotal = current.refreshTotal,
            refreshError = current.refreshError,
            badges = FestiveLogic.badges(list)
        )
    }

    /**
     * The transform runs first and computeStats then rebuilds everything from latestList. Only
     * changes to the four refresh fields survive.
     */
    private fun update(transform: (StatsUiState) -> StatsUiState) {
        _state.update { computeStats(latestList, transform(it)) }
    }

    init {
        viewModelScope.launch {
            // Each emission replaces latestList before recomputing, so later update() calls work
            // from the newest list.
            repository.observeAll().collect { list ->
                latestList = list
                _state.value = computeStats(list, _state.value)
                if (list.isNotEmpty()) maybeAutoRefresh()
            }
        }
    }

    /**
     * Vérifie maintenant les prix (manuel ou via le bouton d'alertes).
     * Ignoré si une vérification est déjà en cours.
     */
    fun refreshPrices(forAlerts: Boolean = false) {
        // The flag is only set inside the coroutine, after the list has been read.
        if (_state.value.refreshing) return
        viewModelScope.launch {
            // Takes a single snapshot; records added during the check are not included.
            val all = repository.observeAll().first()
            val targets = if (forAlerts) {
                // Bouton alertes : seulement les souhaités
                all.filter { it.status == "SOUHAITE" }
            } else {
                // Actualiser : POSSEDE uniquement
                all.filter { it.status == "POSSEDE" }
            }
            // With nothing to check, the flags are cleared and no network call is made.
            if (targets.isEmpty()) {
                update { it.copy(refreshing = false, refreshError = null) }
                return@launch
            }

            update {
                it.copy(
                    refreshing = true,
                    refreshProgress = 0,
                    refreshTotal = targets.size,
                    refreshError = null
                )
            }

            var failures = 0
            // Progress is shown as index + 1 before the record is processed, so the counter reads
            // 1 of n while the first record is in flight.
            targets.forEachIndexed { index, vinyl ->
                update { it.copy(refreshProgress = index + 1) }
                var stats: DiscogsMarketStats? = null
                var resolvedId: Long? = vinyl.discogsReleaseId

                if (resolvedId != null) {
                    // runCatching turns any lookup exception into null, which then falls through
                    // to the text search.
                    stats = runCatching { discogsRepository.getMarketStats(resolvedId) }.getOrNull()
                }
                // A known release with no offers also triggers the search, so the stored ID can be
                // replaced by one with listings.
                if (stats == null || stats.numForSale == 0) {
                    // Recherche par texte (pas d'ID Discogs, ou aucune offre sur la release connue)
                    val results = runCatching {
                        discogsRepository.searchText("${vinyl.artist} ${vinyl.title}")
                    }.getOrNull().orEmpty()
                    // Among release results in a vinyl or CD format, the newest year wins, and a
                    // missing or non-numeric year counts as 0. Without such a match, the first
                    // release of any format is used.
                    val best = results
                        .filter { it.type == "release" }
                        .filter {
                            it.format.any { x -> x.equals("Vinyl", ignoreCase = true) || x.equals("CD", ignoreCase = true) || x.equals("Vinyl 12\"", ignoreCase = true) || x.equals("Vinyl 10\"", ignoreCase = true) }
                        }
                        .sortedByDescending { it.year?.toIntOrNull() ?: 0 }
                        .firstOrNull()
                        ?: results.filter { it.type == "release" }.firstOrNull()
                    if (best != null) {
                        resolvedId = best.id
                        stats = runCatching { discogsRepository.getMarketStats(best.id) }.getOrNull()
                    }
                }

                // A record counts as a failure when both lookups failed or its release has no
                // copies for sale.
                if (stats == null || stats.numForSale <= 0) {
                    failures++
                } else {
                    val lowest = stats.lowestPrice
                    // Enregistre l'ID résolu si besoin
                    if (resolvedId != null && vinyl.discogsReleaseId == null) {
                        // The ID is stored only when the record had none, so an existing ID is
                        // never overwritten.
                        repository.update(vinyl.copy(discogsReleaseId = resolvedId))
                    }
                    // Seul le prix le plus bas est enregistré ici.
                    repository.update(
                        (repository.getById(vinyl.id) ?: vinyl).copy( // relu : garde l'ID résolu
                            marketPrice = lowest?.value,          // plancher marché
                            marketCurrency = lowest?.currency,
                            previousMarketPrice = vinyl.marketPrice, // prix avant vérif
                            priceCheckedAt = System.currentTimeMillis()
                        )
                    )
                }
                // Spaces out the Discogs calls by 400 ms per record, including after the last one.
                delay(400)
            }

            update {
                it.copy(
                    refreshing = false,
                    refreshProgress = 0,
                    refreshTotal = 0,
                    // Erreur seulement si aucun disque n'a pu être vérifié
                    refreshError = if (failures > 0 && failures == targets.size) {
                        "Vérification impossible (réseau ou limite API). Réessayez."
                    } else {
                        null
                    }
                )
            }
        }
    }

    fun setAlertPrice(id: Long, price: Double?) {
        viewModelScope.launch {
            // An unknown ID is ignored. Only the legacy alert field changes; the per-condition
            // targets are left as they were.
            val vinyl = repository.getById(id) ?: return@launch
            repository.update(vinyl.copy(alertPrice = price))
        }
    }

    /**
     * Enregistre les 3 prix par condition (NM / VG+ / M) ; une valeur nulle ou ≤ 0
     * efface la cible correspondante. Le prix legacy (`alertPrice`) reçoit la
     * première cible définie, dans l'ordre NM > VG+ > M.
     */
    fun setAlertPrices(id: Long, nm: Double?, vgPlus: Double?, m: Double?) {
        viewModelScope.launch {
            val vinyl = repository.getById(id) ?: return@launch
            // Zero or negative targets are cleared the same way as nulls.
            val kNm = nm?.takeIf { it > 0.0 }
            val kVg = vgPlus?.takeIf { it > 0.0 }
            val kM  = m?.takeIf { it > 0.0 }
            // For example, nm = null, vgPlus = 0 and m = 30 give kNm and kVg null and kM = 30, so
            // the legacy price is 30.
            val legacy = kNm ?: kVg ?: kM   // NM > VG+ > M
            repository.update(
                vinyl.copy(
                    alertPrice = legacy,
                    alertPriceNM = kNm,
                    alertPriceVGplus = kVg,
                    alertPriceM = kM
                )
            )
        }
    }

    class Factory(
        private val repository: CollectionRepository,
        private val discogsRepository: DiscogsRepository,
        private val settingsRepository: SettingsRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a requested supertype of StatsViewModel. Any other
            // class is rejected with an exception.
            if (modelClass.isAssignableFrom(StatsViewModel::class.java)) {
                return StatsViewModel(repository, discogsRepository, settingsRepository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
