package com.solvavex.collection.ui.screens.scan

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

/**
 * Ressource DisposableEffect pour l'analyseur d'images CameraX : arrête l'exécuteur
 * d'analyse via `shutdown()` à la sortie de composition.
 */
internal fun AnalysisExecutorDisposable(analysisExecutor: ExecutorService): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // shutdown() rejects new analysis tasks but lets queued ones finish, without blocking
            // dispose().
            analysisExecutor.shutdown()
        }
    }
