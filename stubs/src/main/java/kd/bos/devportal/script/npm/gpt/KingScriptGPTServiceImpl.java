// Stand-in: the platform's script GPT service; only its class is used here (to name a logger).
package kd.bos.devportal.script.npm.gpt;

public class KingScriptGPTServiceImpl {
}
