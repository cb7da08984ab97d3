// Stand-in for the app's artwork host (images.pov.test): serves the placeholder posters,
// backgrounds and episode thumbnails in stubs/images as /<name>.png.
package dev.pov.stubs

object Images : StubService {
    private val imagePath = Regex("/([A-Za-z0-9_-]+)\\.png")

    override fun handle(request: StubRequest): StubResponse? {
        val name = imagePath.matchEntire(request.path)?.groupValues?.get(1) ?: return null
        val image = StubServer.file("stubs/images/$name.png").takeIf { it.isFile } ?: return null
        return StubResponse(200, image.readBytes(), "image/png", mapOf("Cache-Control" to "max-age=86400"))
    }
}
