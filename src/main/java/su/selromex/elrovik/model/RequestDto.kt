package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/** Request details. */
@Serializable
data class RequestDto(
    val id: Long,
    val state: RequestState,
    val wave: Int,
    val terrain: Terrain? = null,
    val point: LatLon,
    val pointIsExact: Boolean,
    val description: String,
    val aiCard: AiCard,
    val vehicle: VehicleDto,
    val requesterName: String,
    val requesterAvatarUrl: String? = null,
    val rewardRub: Int? = null,
    /** Handshake code. */
    val meetCode: String? = null,
    /** Helper responses. */
    val responses: List<ResponseDto> = emptyList(),
    val chosen: ResponseDto? = null,
    val contact: ContactView? = null,
    val myResponse: ResponseDto? = null,
    val pros: List<ProDto> = emptyList(),
    val photos: List<PhotoDto> = emptyList(),
    val outcome: Outcome? = null,
    val cancelReason: String? = null,
    val unverified: Boolean = false,
    val roadDistanceM: Int? = null,
    val etaS: Int? = null,
    val createdAt: String,
    val publishedAt: String? = null,
    val closedAt: String? = null,
    /** Link for sharing the request. */
    val shareUrl: String? = null,
    /** Whether the viewing client has completed the request. */
    val completedByMe: Boolean = false,
    /** Whether the viewing client has already given a review. */
    val myReviewGiven: Boolean = false,
    /** Viewing client is the requester. */
    val isMine: Boolean = false,
    /** Viewing client is the helper whose response was chosen. */
    val isChosenHelper: Boolean = false,
    /** Request expiry timestamp. */
    val expiresAt: String? = null,
    /** When the request can next be extended. */
    val extendAvailableAt: String? = null,
    /** When professionals can be called. */
    val prosAvailableAt: String? = null,
    /** Professionals have already been called. */
    val prosCalled: Boolean = false,
    /** Whether the chat is available. */
    val chatAvailable: Boolean = false,
    /** When the chat closes. */
    val chatClosesAt: String? = null,
)
